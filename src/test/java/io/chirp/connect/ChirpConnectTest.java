package io.chirp.connect;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import io.chirp.connect.models.ChirpConnectState;
import io.chirp.connect.models.ChirpErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChirpConnectTest {

    @Test
    public void withoutLicenceConfigIsRefusedAndNothingStartsOrSends() {
        ChirpConnect chirp = new ChirpConnect(RuntimeEnvironment.getApplication(), "", "");

        assertEquals(ChirpErrorCode.CHIRP_CONNECT_INVALID_CONFIG.getCode(), chirp.setConfig("").getCode());
        assertEquals(ChirpConnectState.CHIRP_CONNECT_STATE_NOT_CREATED, chirp.getState());
        assertEquals(ChirpErrorCode.CHIRP_CONNECT_NOT_INITIALISED.getCode(), chirp.start().getCode());
        assertEquals(ChirpErrorCode.CHIRP_CONNECT_INVALID_VOLUME.getCode(), chirp.send("x".getBytes()).getCode());
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertEquals(ChirpErrorCode.CHIRP_CONNECT_NOT_INITIALISED.getCode(), chirp.send("x".getBytes()).getCode());
        chirp.close();
        chirp.close();
    }
}

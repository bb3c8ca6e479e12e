/*
 * Builds a ChirpConnect with empty key and secret and no config, and compares numeric error codes:
 * start reports not initialised, and sending one byte, with no volume set in this test, reports
 * invalid volume.
 */
package io.chirp.connect;

import static org.junit.Assert.assertEquals;

import io.chirp.connect.models.ChirpErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChirpConnectTest {

    @Test
    public void withoutAConfigNothingStartsAndAMutedStreamSendsNothing() {
        ChirpConnect chirp = new ChirpConnect(RuntimeEnvironment.getApplication(), "", "");
        assertEquals(ChirpErrorCode.CHIRP_CONNECT_NOT_INITIALISED.getCode(), chirp.start().getCode());
        assertEquals(ChirpErrorCode.CHIRP_CONNECT_INVALID_VOLUME.getCode(), chirp.send("x".getBytes()).getCode());
    }
}

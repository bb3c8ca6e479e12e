// Stand-in for antmedia's io.antmedia.webrtcandroidframework.apprtc.CallFragment (the old API; not served
// here): only the call-events interface the whiteboard implements.
package io.antmedia.webrtcandroidframework.apprtc;

import android.app.Fragment;

import org.webrtc.RendererCommon;

public class CallFragment extends Fragment {

    public interface OnCallEvents {
        void onCallHangUp();

        void onCameraSwitch();

        void onVideoScalingSwitch(RendererCommon.ScalingType scalingType);

        void onCaptureFormatChange(int width, int height, int framerate);

        boolean onToggleMic();
    }
}

// Stand-in for antmedia's io.antmedia.webrtcandroidframework.WebRTCClient (the old API; not served here).
// There is no WebRTC engine on this host: the client keeps what it is given and startStream() reports
// to the listener that the stream can't be played.
package io.antmedia.webrtcandroidframework;

import android.content.Context;
import android.content.Intent;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class WebRTCClient {
    private IWebRTCListener listener;
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    private String url;
    private String streamId;
    private String mode;

    public WebRTCClient(IWebRTCListener listener, Context context) {
        this.listener = listener;
    }

    public void setWebRTCListener(IWebRTCListener listener) {
        this.listener = listener;
    }

    public void setVideoRenderers(SurfaceViewRenderer localRenderer, SurfaceViewRenderer remoteRenderer) {
        this.localRenderer = localRenderer;
        this.remoteRenderer = remoteRenderer;
    }

    public void switchVideoScaling(RendererCommon.ScalingType scalingType) {
        SurfaceViewRenderer renderer = remoteRenderer != null ? remoteRenderer : localRenderer;
        if (renderer != null) {
            renderer.setScalingType(scalingType);
        }
    }

    public void init(String url, String streamId, String mode, String token, Intent intent) {
        this.url = url;
        this.streamId = streamId;
        this.mode = mode;
    }

    public void startStream() {
        if (listener == null) {
            return;
        }
        if (url == null) {
            listener.onError("WebRTCClient: init() was not called");
        } else {
            listener.onError("WebRTCClient: no WebRTC engine here to " + mode + " stream " + streamId + " from " + url);
        }
    }

    public void releaseResources() {
        localRenderer = null;
        remoteRenderer = null;
        url = null;
    }
}

// Stand-in for WebRTC's org.webrtc.RendererCommon (the old antmedia framework's WebRTC build is not served
// here): the scaling types only.
package org.webrtc;

public class RendererCommon {

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}

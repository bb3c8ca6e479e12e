// Stand-in for antmedia's io.antmedia.webrtcandroidframework.apprtc.CallActivity (the old API; not served
// here): only the permission list the app checks.
package io.antmedia.webrtcandroidframework.apprtc;

import android.app.Activity;

public class CallActivity extends Activity {
    public static final String[] MANDATORY_PERMISSIONS = {
            "android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.RECORD_AUDIO", "android.permission.INTERNET"};
}

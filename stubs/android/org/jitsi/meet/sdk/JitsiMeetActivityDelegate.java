// Stand-in for the Jitsi Meet SDK's org.jitsi.meet.sdk.JitsiMeetActivityDelegate (SDK not served here):
// asks Android for the permissions still missing and tells the listener which ones are granted now.
package org.jitsi.meet.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.facebook.react.modules.core.PermissionListener;

import java.util.ArrayList;
import java.util.List;

public class JitsiMeetActivityDelegate {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode, PermissionListener listener) {
        int[] grantResults = new int[permissions.length];
        List<String> missing = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            grantResults[i] = ContextCompat.checkSelfPermission(activity, permissions[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                missing.add(permissions[i]);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
        if (listener != null) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

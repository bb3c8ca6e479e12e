// Stand-in for the Jitsi Meet SDK's org.jitsi.meet.sdk.JitsiMeetActivityInterface (SDK not served here).
package org.jitsi.meet.sdk;

import com.facebook.react.modules.core.PermissionListener;

public interface JitsiMeetActivityInterface {
    void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}

// Stand-in for the Jitsi Meet SDK's org.jitsi.meet.sdk.JitsiMeetView (SDK not served here). A plain
// FrameLayout with no conference engine: join() announces the room to the listener, leave() ends it.
package org.jitsi.meet.sdk;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class JitsiMeetView extends FrameLayout {
    private JitsiMeetViewListener listener;
    private JitsiMeetConferenceOptions options;

    public JitsiMeetView(Context context) {
        super(context);
    }

    public JitsiMeetViewListener getListener() {
        return listener;
    }

    public void setListener(JitsiMeetViewListener listener) {
        this.listener = listener;
    }

    public void join(JitsiMeetConferenceOptions options) {
        this.options = options;
        if (listener != null) {
            listener.onConferenceWillJoin(eventData());
        }
    }

    public void leave() {
        if (options == null) {
            return;
        }
        Map<String, Object> data = eventData();
        options = null;
        if (listener != null) {
            listener.onConferenceTerminated(data);
        }
    }

    private Map<String, Object> eventData() {
        Map<String, Object> data = new HashMap<>();
        data.put("url", options.room);
        return data;
    }
}

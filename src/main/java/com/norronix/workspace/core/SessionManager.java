/*
 * Process-wide holder, created lazily on first getInstance(), for the current meeting document and
 * a direct flag. Every caller of getInstance() shares the same values until they are set again.
 */
package com.norronix.workspace.core;

import com.norronix.workspace.model.MeetingDocument;

public class SessionManager {
    private static SessionManager sessionManager;
    private MeetingDocument meetingDocument;
    private boolean direct = false;

    public static SessionManager getInstance() {
        if (sessionManager == null) {
            sessionManager = new SessionManager();
        }
        return sessionManager;
    }

    public MeetingDocument getMeetingDocument() {
        return meetingDocument;
    }

    public void setMeetingDocument(MeetingDocument meetingDocument) {
        this.meetingDocument = meetingDocument;
    }

    public boolean isDirect() {
        return direct;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }
}

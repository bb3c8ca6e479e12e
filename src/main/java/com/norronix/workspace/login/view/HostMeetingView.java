/*
 * Callbacks a screen implements to hear how a host-meeting call went: progress toggles, a link,
 * the response, a failure message or an unauthorized signal.
 */
package com.norronix.workspace.login.view;

import com.norronix.workspace.login.model.HostMeetingResponse;

public interface HostMeetingView {
    void showProgressHost();

    void hideProgressHost();

    void onGetLink(String data);

    void onHostMeeting(HostMeetingResponse data);

    void onCallFailed(String message);

    void onCallUnauthorized();
}

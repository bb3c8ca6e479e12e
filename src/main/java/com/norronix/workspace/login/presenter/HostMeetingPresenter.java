/*
 * Connects a HostMeetingView to the network flow: a request shows the view's progress indicator
 * and passes this presenter as listener to the interactor, and each result hides the progress
 * before forwarding to the matching view method. The result callbacks check the view for null
 * before using it, since they run after the request has been started.
 */
package com.norronix.workspace.login.presenter;

import android.content.Context;

import com.norronix.workspace.login.model.HostMeetingResponse;
import com.norronix.workspace.login.view.HostMeetingView;

public class HostMeetingPresenter implements HostMeetingInteractor.OnHostMeetingListener {

    private HostMeetingView hostMeetingView;
    private HostMeetingInteractor hostMeetingInteractor;

    public HostMeetingPresenter(HostMeetingView hostMeetingView) {
        this.hostMeetingView = hostMeetingView;
        this.hostMeetingInteractor = new HostMeetingInteractor();
    }

    public void hostMeeting(String token, Context context, Long updateTimeStamp, Boolean uniquePin, String sourceId) {

        hostMeetingView.showProgressHost();
        hostMeetingInteractor.hostMeeting(token, context, updateTimeStamp, uniquePin, sourceId, this);
    }

    @Override
    public void onHostMeeting(HostMeetingResponse hostMeetingResponse) {

        if (hostMeetingView != null) {
            hostMeetingView.hideProgressHost();
            hostMeetingView.onHostMeeting(hostMeetingResponse);
        }
    }

    @Override
    public void onGetLink(String link) {

        if (hostMeetingView != null) {
            hostMeetingView.hideProgressHost();
            hostMeetingView.onGetLink(link);
        }
    }

    @Override
    public void onError(String message) {

        if (hostMeetingView != null) {
            hostMeetingView.hideProgressHost();
            hostMeetingView.onCallFailed(message);
        }
    }

    @Override
    public void onCallUnauthorized() {

        if (hostMeetingView != null) {
            hostMeetingView.hideProgressHost();
            hostMeetingView.onCallUnauthorized();
        }
    }

    /**
     * Unlike the other callbacks this one starts a request, showing progress and passing this
     * presenter as listener so onGetLink, onError or onCallUnauthorized follow.
     */
    @Override
    public void onHostLink(String baseUrl, String link) {

        hostMeetingView.showProgressHost();
        hostMeetingInteractor.hostLink(baseUrl, link, this);
    }
}

/*
 * Thin pass-through from the presenter to the network layer for hosting a meeting and resolving a
 * meeting link; each method creates a new RetrofitHelper and hands it the listener that later
 * receives the results.
 */
package com.norronix.workspace.login.presenter;

import android.content.Context;

import com.norronix.workspace.login.model.HostMeetingResponse;
import com.norronix.workspace.login.network.RetrofitHelper;

public class HostMeetingInteractor {

    /**
     * onHostMeeting answers hostMeeting and onGetLink answers hostLink, while onError and
     * onCallUnauthorized serve both requests.
     */
    public interface OnHostMeetingListener {

        void onHostMeeting(HostMeetingResponse hostMeetingResponse);

        void onGetLink(String link);

        void onError(String message);

        void onCallUnauthorized();

        void onHostLink(String baseUrl, String link);
    }

    public void hostMeeting(String token, Context context, Long updateTimeStamp, Boolean uniquePin, String sourceId, final OnHostMeetingListener listener) {

        new RetrofitHelper().hostMeeting(token, context, updateTimeStamp, uniquePin, sourceId, listener);
    }

    public void hostLink(String baseUrl, String link, OnHostMeetingListener listener) {

        new RetrofitHelper().hostLink(baseUrl, link, listener);
    }
}

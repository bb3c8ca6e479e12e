/*
 * Gson model describing a hosted meeting: server addresses, identifiers, pins, a shared link and
 * several loosely typed fields. getSharableUrl chooses one URL from the two server fields.
 */
package com.norronix.workspace.login.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MItem1 {

    @SerializedName("AuthorizationServerUrl")
    @Expose
    private String authorizationServerUrl;
    @SerializedName("ServerUrl")
    @Expose
    private String serverUrl;
    @SerializedName("MeetingId")
    @Expose
    private String meetingId;
    @SerializedName("ShortId")
    @Expose
    private String shortId;
    @SerializedName("ModeratorPin")
    @Expose
    private String moderatorPin;
    @SerializedName("ClientPin")
    @Expose
    private String clientPin;
    @SerializedName("SharedLink")
    @Expose
    private String sharedLink;
    @SerializedName("SourceId")
    @Expose
    private String sourceId;
    @SerializedName("Provider")
    @Expose
    private String provider;
    /**
     * Typed as String, unlike the Long in HostMeetingBody; Gson reads a JSON number into it as its
     * text.
     */
    @SerializedName("UpdateTimeStamp")
    @Expose
    private String updateTimeStamp;
    /**
     * Object-typed fields get whatever Gson builds for the JSON value, such as maps, lists,
     * strings, doubles or booleans, so callers must check the runtime type before casting.
     */
    @SerializedName("Organizer")
    @Expose
    private Object organizer;
    @SerializedName("Participants")
    @Expose
    private Object participants;
    @SerializedName("Subject")
    @Expose
    private Object subject;
    @SerializedName("JoinOnlineMeetingUrl")
    @Expose
    private Object joinOnlineMeetingUrl;
    /**
     * Boxed, so an absent key reads as null rather than false, and unboxing it would throw.
     */
    @SerializedName("UniquePin")
    @Expose
    private Boolean uniquePin;
    @SerializedName("Scheduled")
    @Expose
    private Object scheduled;

    public String getAuthorizationServerUrl() {
        return authorizationServerUrl;
    }

    public void setAuthorizationServerUrl(String authorizationServerUrl) {
        this.authorizationServerUrl = authorizationServerUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getShortId() {
        return shortId;
    }

    public void setShortId(String shortId) {
        this.shortId = shortId;
    }

    public String getModeratorPin() {
        return moderatorPin;
    }

    public void setModeratorPin(String moderatorPin) {
        this.moderatorPin = moderatorPin;
    }

    public String getClientPin() {
        return clientPin;
    }

    public void setClientPin(String clientPin) {
        this.clientPin = clientPin;
    }

    public String getSharedLink() {
        return sharedLink;
    }

    public void setSharedLink(String sharedLink) {
        this.sharedLink = sharedLink;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public void setUpdateTimeStamp(String updateTimeStamp) {
        this.updateTimeStamp = updateTimeStamp;
    }

    public Object getOrganizer() {
        return organizer;
    }

    public void setOrganizer(Object organizer) {
        this.organizer = organizer;
    }

    public Object getParticipants() {
        return participants;
    }

    public void setParticipants(Object participants) {
        this.participants = participants;
    }

    public Object getSubject() {
        return subject;
    }

    public void setSubject(Object subject) {
        this.subject = subject;
    }

    public Object getJoinOnlineMeetingUrl() {
        return joinOnlineMeetingUrl;
    }

    public void setJoinOnlineMeetingUrl(Object joinOnlineMeetingUrl) {
        this.joinOnlineMeetingUrl = joinOnlineMeetingUrl;
    }

    public Boolean getUniquePin() {
        return uniquePin;
    }

    public void setUniquePin(Boolean uniquePin) {
        this.uniquePin = uniquePin;
    }

    public Object getScheduled() {
        return scheduled;
    }

    public void setScheduled(Object scheduled) {
        this.scheduled = scheduled;
    }

    /**
     * Prefers ServerUrl and falls back to AuthorizationServerUrl only when ServerUrl is null or
     * empty; with both missing the result is an empty string, never null. With serverUrl null and
     * authorizationServerUrl set, the latter is returned; with both set, serverUrl wins.
     */
    public String getSharableUrl() {
        String url = "";
        String turl = getServerUrl();
        String burl = getAuthorizationServerUrl();
        // TextUtils.isEmpty does not trim, so a whitespace-only ServerUrl counts as present and is
        // returned as is.
        if (TextUtils.isEmpty(turl)) {
            if (!TextUtils.isEmpty(burl)) {
                url = burl;
            }
        }
        else {
            url = turl;
        }
        return url;
    }
}

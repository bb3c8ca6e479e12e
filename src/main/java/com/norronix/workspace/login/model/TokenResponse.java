package com.norronix.workspace.login.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the /token password grant; a missing key leaves its field null.
 */
public class TokenResponse {

    @SerializedName("access_token")
    @Expose
    private String accessToken;
    @SerializedName("token_type")
    @Expose
    private String tokenType;
    @SerializedName("userName")
    @Expose
    private String userName;
    @SerializedName("roles")
    @Expose
    private String roles;
    @SerializedName("meetingServerUrl")
    @Expose
    private String meetingServerUrl;
    @SerializedName(".issued")
    @Expose
    private String issued;
    @SerializedName(".expires")
    @Expose
    private String expires;
    @SerializedName("subscription")
    @Expose
    private String subscription;

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getUserName() {
        return userName;
    }

    public String getRoles() {
        return roles;
    }

    public String getMeetingServerUrl() {
        return meetingServerUrl;
    }

    public String getIssued() {
        return issued;
    }

    public String getExpires() {
        return expires;
    }

    public String getSubscription() {
        return subscription;
    }
}

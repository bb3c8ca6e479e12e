package com.norronix.workspace.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norronix.workspace.login.network.ApiClient;
import com.norronix.workspace.model.CodeError;
import com.norronix.workspace.model.Role;
import com.norronix.workspace.network.CommunicationsCenter;
import com.norronix.workspace.network.EventConnection;
import com.norronix.workspace.network.services.AuthorizationService;
import com.norronix.workspace.network.services.model.AuthBean;
import com.norronix.workspace.utils.LogUtil;
import com.norronix.workspace.utils.UtilUi;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The meeting session of the app (server URL, token, user and roles) and the join flow: sign in
 * to the meeting at api/auth, then connect the hub. Results reach the OnConnectionEvent on the UI
 * thread.
 */
public class ConnectionManager {

    private static final String TAG = "ConnectionManager";

    private static String currentUrl;
    private static String currentAuthToken;
    private static String currentUserId;
    private static boolean canWrite;
    private static boolean moderator;
    private static boolean offline;

    public static void processUrl(Context context, String url, String meetingId, String pin, String userName, OnConnectionEvent onConnectionEvent) {
        processUrl(context, false, url, meetingId, pin, userName, onConnectionEvent);
    }

    /**
     * @param hide true to keep the PIN out of the log (links carry it)
     */
    public static void processUrl(Context context, boolean hide, String url, String meetingId, String pin, String userName, OnConnectionEvent onConnectionEvent) {
        final Context appContext = context.getApplicationContext();
        final Handler ui = new Handler(Looper.getMainLooper());
        final String baseUrl = url.endsWith("/") ? url : url + "/";
        LogUtil.d(TAG, "processUrl: " + baseUrl + " meeting " + meetingId + " pin " + (hide ? "***" : pin));
        onConnectionEvent.showProgress();

        AuthorizationService service;
        try {
            service = ApiClient.getRetrofitMeeting(baseUrl).create(AuthorizationService.class);
        } catch (IllegalArgumentException e) {
            onConnectionEvent.hideProgress();
            onConnectionEvent.showError(e);
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("MeetingId", meetingId);
        body.addProperty("Pin", pin);
        body.addProperty("UserName", userName);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());

        service.auth(null, requestBody).enqueue(new Callback<AuthBean>() {
            @Override
            public void onResponse(Call<AuthBean> call, Response<AuthBean> response) {
                AuthBean auth = response.body();
                if (!response.isSuccessful() || auth == null || auth.getToken() == null) {
                    fail(new Throwable(errorMessage(appContext, response)));
                    return;
                }
                setSession(baseUrl, auth);
                // connect blocks until the hub answers, so it runs off the UI thread
                final AtomicBoolean done = new AtomicBoolean(false);
                new Thread(() -> {
                    try {
                        connectHub(baseUrl, pin, done);
                    } catch (Exception e) {
                        if (done.compareAndSet(false, true)) fail(e);
                    }
                }, "hub-connect").start();
            }

            private void connectHub(String baseUrl, String pin, AtomicBoolean done) {
                CommunicationsCenter.getInstance().connect(baseUrl, pin, currentAuthToken, new EventConnection() {
                    @Override
                    public void onConnected() {
                        if (done.compareAndSet(false, true)) {
                            ui.post(() -> {
                                onConnectionEvent.hideProgress();
                                onConnectionEvent.openWhiteboard();
                            });
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        if (done.compareAndSet(false, true)) fail(error);
                    }
                });
            }

            @Override
            public void onFailure(Call<AuthBean> call, Throwable t) {
                fail(t);
            }

            private void fail(Throwable t) {
                LogUtil.d(TAG, "processUrl failed: " + t.getMessage());
                ui.post(() -> {
                    onConnectionEvent.hideProgress();
                    onConnectionEvent.showError(t);
                });
            }
        });
    }

    private static void setSession(String url, AuthBean auth) {
        currentUrl = url;
        currentAuthToken = auth.getToken();
        currentUserId = auth.getUserUniqueId();
        moderator = false;
        canWrite = false;
        if (auth.getRoles() != null) {
            for (String role : auth.getRoles()) {
                if (Role.isModerator(role)) moderator = true;
                if (Role.isModerator(role) || Role.isWriter(role)) canWrite = true;
            }
        }
        offline = false;
    }

    /**
     * The server's message for a known error code, else the HTTP status.
     */
    private static String errorMessage(Context context, Response<?> response) {
        ResponseBody errorBody = response.errorBody();
        try {
            if (errorBody != null) {
                CodeError error = new Gson().fromJson(errorBody.string(), CodeError.class);
                if (error != null && error.getErrorCode() != null) return UtilUi.compareError(error, context);
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "Error body: " + e.getMessage());
        }
        return "HTTP " + response.code() + " " + response.message();
    }

    /**
     * Ends with "/".
     */
    public static String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * The bare meeting token.
     */
    public static String getCurrentAuthToken() {
        return currentAuthToken;
    }

    public static String getCurrentUserId() {
        return currentUserId;
    }

    public static boolean isCanWrite() {
        return canWrite;
    }

    public static void setCanWrite(boolean canWrite) {
        ConnectionManager.canWrite = canWrite;
    }

    public static boolean isModerator() {
        return moderator;
    }

    public static boolean isOffline() {
        return offline;
    }

    public static void setOffline(boolean offline) {
        ConnectionManager.offline = offline;
    }
}

/*
 * Runs each network call of the login flow asynchronously and turns each HTTP outcome into a call
 * on the caller's listener. Each public method builds a fresh ApiInterface from the ApiClient
 * Retrofit for its endpoint, enqueues one call and returns at once, so results only arrive later
 * through the listener. Login, meeting hosting and link lookup subclass AbstractCallback and
 * implement onResultOK and onFail. The three user-account calls use a plain Retrofit Callback and
 * read the server's error body for a message. The class holds no fields, so a new instance per
 * request is enough.
 */
package com.norronix.workspace.login.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.norronix.workspace.login.model.HostMeetingBody;
import com.norronix.workspace.login.model.HostMeetingResponse;
import com.norronix.workspace.login.model.TokenResponse;
import com.norronix.workspace.login.presenter.HostMeetingInteractor;
import com.norronix.workspace.login.presenter.LoginInteractor;
import com.norronix.workspace.login.presenter.UserConfirmationInteractor;
import com.norronix.workspace.login.presenter.UserRegistrationInteractor;
import com.norronix.workspace.utils.LoginMeetingUtil;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetrofitHelper {

    /**
     * Requests a token for username and password from the server at url, sending the grant type as
     * a form field; this returns before any listener method fires.
     */
    public void login(String url, String username, String password, String grantType, final LoginInteractor.OnLoginListener listener) {

        ApiInterface apiService = ApiClient.getRetrofitLogin(url).create(ApiInterface.class);

        Call<TokenResponse> call = apiService.login(grantType, username, password);

        call.enqueue(new AbstractCallback<TokenResponse>() {
            @Override
            protected void onResultOK(Response<TokenResponse> response) {

                // Both 200 and 201 count as success; the password argument is captured by the
                // callback and handed back with the token so the listener receives both together.
                if (response.code() == 200 || response.code() == 201)
                    listener.onLogin(response.body(), password);
                else if (response.code() == 401)
                    listener.onCallUnauthorized();
            }

            @Override
            protected void onFail(String errorMessage) {

                // The message is passed unchanged, while hostLink adds a prefix to its own.
                listener.onError(errorMessage);
            }
        });
    }

    /**
     * The base URL comes from the DB_KEYS private preferences through LoginMeetingUtil and is read
     * on every call, so a changed stored value applies to the next request.
     */
    public void hostMeeting(String token, Context context, Long updateTimeStamp, Boolean uniquePin, String sourceId, final HostMeetingInteractor.OnHostMeetingListener listener) {

        SharedPreferences sp = context.getSharedPreferences("DB_KEYS", Context.MODE_PRIVATE);
        ApiInterface apiService = ApiClient.getRetrofitMeeting(LoginMeetingUtil.getBaseUrl(sp)).create(ApiInterface.class);

        // The header is the token after a "Bearer " prefix, e.g. token abc gives "Bearer abc";
        // timestamp, PIN flag and source id travel in the JSON body.
        Call<HostMeetingResponse> call = apiService.hostMeeting("Bearer " + token, new HostMeetingBody(updateTimeStamp, uniquePin, sourceId));

        call.enqueue(new AbstractCallback<HostMeetingResponse>() {
            @Override
            protected void onResultOK(Response<HostMeetingResponse> response) {

                // Same status handling as login: 200 or 201 returns the parsed meeting, 401
                // reports unauthorized.
                if (response.code() == 200 || response.code() == 201)
                    listener.onHostMeeting(response.body());
                else if (response.code() == 401)
                    listener.onCallUnauthorized();
            }

            @Override
            protected void onFail(String errorMessage) {

                listener.onError(errorMessage);
            }
        });
    }

    /**
     * Posts the link id to /Connect on baseUrl and reports the address the server points to, taken
     * from the response headers rather than the body.
     */
    public void hostLink(String baseUrl, final String link, final HostMeetingInteractor.OnHostMeetingListener listener) {

        Log.d(RetrofitHelper.class.getSimpleName(), "BASE URL: " + baseUrl + " - LINK: " + link);

        ApiInterface apiService = ApiClient.getRetrofitLink(baseUrl).create(ApiInterface.class);

        Call<ResponseBody> call = apiService.hostLink(link);

        call.enqueue(new AbstractCallback<ResponseBody>() {
            @Override
            protected void onResultOK(Response<ResponseBody> response) {

                // Success codes and the 300, 301 and 302 redirect codes are handled alike, since
                // only the headers are read.
                if (response.code() == 200 || response.code() == 201 || response.code() == 302
                        || response.code() == 301 || response.code() == 300) {

                    // The Android-specific header takes precedence over the standard Location header
                    List<String> androidLocationList = response.headers().values("CUSTOM_ANDROID_LOCATION");

                    // Only the first value of a header is used; a response carrying both
                    // CUSTOM_ANDROID_LOCATION and Location reports the custom one.
                    if (!androidLocationList.isEmpty()) {

                        String androidLocationHeader = androidLocationList.get(0);
                        Log.d(RetrofitHelper.class.getSimpleName(), "ANDROID LOCATION HEADER: " + androidLocationHeader);
                        listener.onGetLink(androidLocationHeader);

                    } else {

                        // Location is read only when the custom header is absent.
                        List<String> locationList = response.headers().values("Location");

                        if (!locationList.isEmpty()) {

                            String locationHeader = locationList.get(0);
                            Log.d(RetrofitHelper.class.getSimpleName(), "LOCATION: " + locationHeader);
                            listener.onGetLink(locationHeader);

                        } else {

                            // A matching status with neither header is reported as an error, not
                            // as an empty link.
                            listener.onError("Get Link failed, could not retrieve meeting info");
                        }
                    }

                } else if (response.code() == 401)
                    listener.onCallUnauthorized();
            }

            @Override
            protected void onFail(String errorMessage) {

                // The "Get Link " prefix marks failures of this call in the listener's message.
                listener.onError("Get Link " + errorMessage);
            }
        });
    }

    /**
     * Registers an account from email and nickname; on success the listener receives both back
     * with the password read from the response's password field.
     */
    public void createUser(String email, String nickname, final UserRegistrationInteractor.UserRegistrationListener listener) {

        JsonObject userRegistrationBody = new JsonObject();

        userRegistrationBody.addProperty("email", email);
        userRegistrationBody.addProperty("nickname", nickname);

        ApiInterface apiService = ApiClient.getRetrofitUserOAuth().create(ApiInterface.class);

        Call<JsonObject> call = apiService.createUser(userRegistrationBody);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject userBody = response.body();
                    // A successful status is not enough: the body must exist and contain password,
                    // or the generic error is reported. A null listener drops every result.
                    if (userBody != null && userBody.has("password") && listener != null) {
                        listener.onUserCreated(email, nickname, userBody.get("password").getAsString());
                    } else {
                        if (listener != null) listener.onError("Could not create user due to an error");
                    }
                } else {
                    // Default message, replaced only when the error body is a JSON object with a
                    // non-empty message string; e.g. {"message":"Email taken"} yields "Email
                    // taken", while plain text or {} keeps the default.
                    String errorMessage = "Could not create user due to an error";
                    ResponseBody errorBody = response.errorBody();
                    if (errorBody != null) {
                        try {
                            // string() reads and consumes the body, so it is read once into a
                            // local.
                            String errorBodyString = errorBody.string();
                            if (!TextUtils.isEmpty(errorBodyString)) {
                                JsonParser parser = new JsonParser();
                                JsonElement errorJsonTree = parser.parse(errorBodyString);
                                // getAsJsonObject throws IllegalStateException for a top-level
                                // array or primitive, which the catch below turns into the default
                                // message.
                                JsonObject errorJson = errorJsonTree.getAsJsonObject();
                                if (errorJson.has("message")) {
                                    String message = errorJson.get("message").getAsString();
                                    if (!TextUtils.isEmpty(message)) {
                                        errorMessage = message;
                                    }
                                }
                            }
                        } catch (IOException | JsonParseException | IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    if (listener != null) {
                        listener.onError(errorMessage);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                // Transport failures such as a lost connection pass the throwable's message
                // through unchanged.
                if (listener != null) listener.onError(t.getMessage());
            }
        });
    }

    /**
     * Asks whether the account for this email is confirmed; the server answers with a bare boolean
     * body.
     */
    public void checkConfirmation(String email, final UserConfirmationInteractor.UserConfirmationListener listener) {
        JsonObject checkConfirmationBody = new JsonObject();

        checkConfirmationBody.addProperty("email", email);

        ApiInterface apiService = ApiClient.getRetrofitUserOAuth().create(ApiInterface.class);

        Call<Boolean> call = apiService.checkConfirmation(checkConfirmationBody);
        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(@NonNull Call<Boolean> call, @NonNull Response<Boolean> response) {
                if (response.isSuccessful()) {
                    Boolean checkResult = response.body();
                    // A missing body counts as not confirmed, so a success with no content reports
                    // false.
                    if (listener != null) listener.onCheckConfirmation(checkResult != null ? checkResult : false);
                } else {
                    // Extracted as in createUser: a non-empty message field of a JSON object error
                    // body overrides this default.
                    String errorMessage = "Could not check user confirmation due to an error";
                    ResponseBody errorBody = response.errorBody();
                    if (errorBody != null) {
                        try {
                            String errorBodyString = errorBody.string();
                            if (!TextUtils.isEmpty(errorBodyString)) {
                                JsonParser parser = new JsonParser();
                                JsonElement errorJsonTree = parser.parse(errorBodyString);
                                JsonObject errorJson = errorJsonTree.getAsJsonObject();
                                if (errorJson.has("message")) {
                                    String message = errorJson.get("message").getAsString();
                                    if (!TextUtils.isEmpty(message)) {
                                        errorMessage = message;
                                    }
                                }
                            }
                        } catch (IOException | JsonParseException | IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    if (listener != null) {
                        listener.onError(errorMessage);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<Boolean> call, @NonNull Throwable t) {
                if (listener != null) listener.onError(t.getMessage());
            }
        });
    }

    /**
     * Asks the server to send the confirmation email again; the response has no body, so any
     * successful status reports true.
     */
    public void resendConfirmationEmail(String email, final UserConfirmationInteractor.UserConfirmationListener listener) {
        JsonObject resendConfirmationBody = new JsonObject();

        resendConfirmationBody.addProperty("email", email);

        ApiInterface apiService = ApiClient.getRetrofitUserOAuth().create(ApiInterface.class);

        Call<Void> call = apiService.resendConfirmationEmail(resendConfirmationBody);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                if (response.isSuccessful()) {
                    if (listener != null) listener.onResendConfirmationEmail(true);
                } else {
                    // Error body parsing mirrors createUser; only a non-empty message field
                    // replaces this default.
                    String errorMessage = "Could not check user confirmation due to an error";
                    ResponseBody errorBody = response.errorBody();
                    if (errorBody != null) {
                        try {
                            String errorBodyString = errorBody.string();
                            if (!TextUtils.isEmpty(errorBodyString)) {
                                JsonParser parser = new JsonParser();
                                JsonElement errorJsonTree = parser.parse(errorBodyString);
                                JsonObject errorJson = errorJsonTree.getAsJsonObject();
                                if (errorJson.has("message")) {
                                    String message = errorJson.get("message").getAsString();
                                    if (!TextUtils.isEmpty(message)) {
                                        errorMessage = message;
                                    }
                                }
                            }
                        } catch (IOException | JsonParseException | IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    if (listener != null) {
                        listener.onError(errorMessage);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                if (listener != null) listener.onError(t.getMessage());
            }
        });
    }
}

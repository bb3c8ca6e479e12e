/*
 * Declares the HTTP endpoints as a Retrofit service, which RetrofitHelper creates from a Retrofit
 * object built for each request's base URL before enqueuing the calls. Login sends form fields,
 * meeting hosting sends a bearer header with a JSON body, the link call sends its id as a query
 * parameter, and the user endpoints exchange Gson JSON objects.
 */
package com.norronix.workspace.login.network;

import com.google.gson.JsonObject;
import com.norronix.workspace.login.model.HostMeetingBody;
import com.norronix.workspace.login.model.HostMeetingResponse;
import com.norronix.workspace.login.model.TokenResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiInterface {

    @FormUrlEncoded
    @POST("/token")
    Call<TokenResponse> login(@Field("grant_type") String grantType, @Field("username") String username, @Field("password") String password);

    @POST("/api/service/addplannedmeeting")
    Call<HostMeetingResponse> hostMeeting(@Header("Authorization") String token, @Body HostMeetingBody body);

    @POST("/Connect")
    Call<ResponseBody> hostLink(@Query("id") String id);

    @POST("/rest/V1/valarea/user")
    Call<JsonObject> createUser(@Body JsonObject body);

    @POST("/rest/V1/valarea/user/confirmation/check")
    Call<Boolean> checkConfirmation(@Body JsonObject body);

    @POST("/rest/V1/valarea/user/confirmation/resend")
    Call<Void> resendConfirmationEmail(@Body JsonObject body);

}

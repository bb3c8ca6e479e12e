/*
 * Retrofit endpoint that posts a caller-built body to api/auth with an Authorization header and
 * parses the reply as AuthBean.
 */
package com.norronix.workspace.network.services;

import com.norronix.workspace.network.services.model.AuthBean;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface AuthorizationService {
    @POST("api/auth")
    Call<AuthBean> auth(@Header("Authorization") String auth, @Body RequestBody requestBody);
}

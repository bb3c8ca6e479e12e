package com.norronix.workspace.login.network;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit instances with the Gson converter. A null or empty base URL falls back to the
 * server setting (system property "workspace.server.url", default the local server). Callbacks run
 * on the main thread, as the callers update views.
 */
public class ApiClient {

    public static final String SERVER_URL_PROPERTY = "workspace.server.url";
    public static final String DEFAULT_SERVER_URL = "http://localhost:5000/";

    public static Retrofit getRetrofitLogin(String url) {
        return build(url, true);
    }

    public static Retrofit getRetrofitMeeting(String url) {
        return build(url, true);
    }

    /**
     * Redirects are not followed, so the caller sees the 30x and its Location header.
     */
    public static Retrofit getRetrofitLink(String url) {
        return build(url, false);
    }

    public static Retrofit getRetrofitUserOAuth() {
        return build(null, true);
    }

    public static String getServerUrl() {
        return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
    }

    private static Retrofit build(String url, boolean followRedirects) {
        String baseUrl = url == null || url.trim().isEmpty() ? getServerUrl() : url.trim();
        if (!baseUrl.endsWith("/")) baseUrl += "/";
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient client = new OkHttpClient.Builder()
                .followRedirects(followRedirects)
                .followSslRedirects(followRedirects)
                .addInterceptor(logging)
                .build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}

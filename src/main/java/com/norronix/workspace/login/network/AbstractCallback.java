package com.norronix.workspace.login.network;

import android.support.annotation.NonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Passes 200, 201, 401 and 3xx answers to onResultOK, where callers test the code; any other
 * code and transport failures go to onFail.
 */
public abstract class AbstractCallback<T> implements Callback<T> {

    protected abstract void onResultOK(Response<T> response);

    protected abstract void onFail(String errorMessage);

    @Override
    public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
        int code = response.code();
        if (code == 200 || code == 201 || code == 401 || (code >= 300 && code < 400)) {
            onResultOK(response);
        } else {
            onFail("Error " + code + " " + response.message());
        }
    }

    @Override
    public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
        onFail(t.getMessage() != null ? t.getMessage() : t.toString());
    }
}

/*
 * Forwards a login request to a new RetrofitHelper; its OnLoginListener receives the token and
 * password on success, the message on error, or notice of a 401.
 */
package com.norronix.workspace.login.presenter;

import com.norronix.workspace.login.model.TokenResponse;
import com.norronix.workspace.login.network.RetrofitHelper;

public class LoginInteractor {

    public interface OnLoginListener {

        void onLogin(TokenResponse tokenResponse, String password);

        void onError(String message);

        void onCallUnauthorized();
    }

    public void login(String url, String username, String password, String grantType, final OnLoginListener listener) {

        new RetrofitHelper().login(url, username, password, grantType, listener);
    }
}

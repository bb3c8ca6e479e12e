package com.norronix.workspace.login.view;

import com.norronix.workspace.login.model.TokenResponse;

/**
 * Screen callbacks for login. A successful login hands back the token together with the password
 * used.
 */
public interface LoginView {

    void showProgress();

    void onLoginOk(TokenResponse data, String password);

    void hideProgress();

    void onCallFailed(String message);

    void onCallUnauthorized();
}

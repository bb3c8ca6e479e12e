package com.norronix.workspace.login.view;

import com.norronix.workspace.login.model.TokenResponse;

/**
 * Screen callbacks for login. A successful login hands back the token together with the email
 * used.
 */
public interface LoginView {

    void showProgress();

    void onLoginOk(TokenResponse data, String email);

    void hideProgress();

    void onCallFailed(String message);

    void onCallUnauthorized();
}

/*
 * Drives the login screen: login shows progress and sends the request with this presenter as
 * listener, and every outcome hides progress before reaching LoginView. Success passes the token
 * response together with the entered password, errors pass their message, and a 401 goes to
 * onCallUnauthorized.
 */
package com.norronix.workspace.login.presenter;

import com.norronix.workspace.login.model.TokenResponse;
import com.norronix.workspace.login.view.LoginView;

public class LoginPresenter implements LoginInteractor.OnLoginListener {

    private LoginView loginView;
    private LoginInteractor loginInteractor;

    public LoginPresenter(LoginView loginView) {
        this.loginView = loginView;
        this.loginInteractor = new LoginInteractor();
    }

    public void login(String url, String username, String password, String grantType) {

        loginView.showProgress();
        loginInteractor.login(url, username, password, grantType, this);
    }

    @Override
    public void onLogin(TokenResponse tokenResponse, String password) {

        // The view is checked for null because this runs asynchronously after login returned.
        if (loginView != null) {
            loginView.hideProgress();
            loginView.onLoginOk(tokenResponse, password);
        }
    }

    @Override
    public void onError(String message) {

        if (loginView != null) {
            loginView.hideProgress();
            loginView.onCallFailed(message);
        }
    }

    @Override
    public void onCallUnauthorized() {

        if (loginView != null) {
            loginView.hideProgress();
            loginView.onCallUnauthorized();
        }
    }
}

package com.norronix.workspace.login.view;

/**
 * Screen callbacks for registration. Success reports the new user's email, nickname and generated password.
 */
public interface UserRegistrationView {

    void showProgress();

    void onUserCreated(String email, String nickname, String password);

    void hideProgress();

    void onCallFailed(String message);
}

package com.norronix.workspace.login.view;

/**
 * Screen callbacks for registration. Success reports the new user's id, email and nickname.
 */
public interface UserRegistrationView {

    void showProgress();

    void onUserCreated(String userId, String email, String nickName);

    void hideProgress();

    void onCallFailed(String message);
}

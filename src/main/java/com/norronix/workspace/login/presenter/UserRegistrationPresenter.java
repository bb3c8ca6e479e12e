/*
 * Drives the registration screen: createUser shows progress and hands email and nickname to the
 * interactor with this presenter as listener. On success the view receives the email, nickname and
 * a password; on failure it receives the error message, and progress is hidden in both cases.
 */
package com.norronix.workspace.login.presenter;

import com.norronix.workspace.login.view.UserRegistrationView;

public class UserRegistrationPresenter implements UserRegistrationInteractor.UserRegistrationListener {
    private final UserRegistrationView userRegistrationView;
    private final UserRegistrationInteractor userRegistrationInteractor;

    public UserRegistrationPresenter(UserRegistrationView userRegistrationView) {
        this.userRegistrationView = userRegistrationView;
        this.userRegistrationInteractor = new UserRegistrationInteractor();
    }

    public void createUser(String email, String nickname) {

        this.userRegistrationView.showProgress();

        this.userRegistrationInteractor.createUser(email, nickname, this);
    }

    @Override
    public void onUserCreated(String email, String nickname, String password) {
        if (userRegistrationView != null) {
            userRegistrationView.hideProgress();
            userRegistrationView.onUserCreated(email, nickname, password);
        }
    }

    @Override
    public void onError(String message) {
        if (userRegistrationView != null) {
            userRegistrationView.hideProgress();
            userRegistrationView.onCallFailed(message);
        }
    }
}

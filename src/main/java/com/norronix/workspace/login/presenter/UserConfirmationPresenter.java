/*
 * Drives the confirmation screen with one presenter for two requests: checking whether an email is
 * confirmed and resending the confirmation email. Both show progress first and pass this presenter
 * as listener; each outcome hides progress and reaches the view, and a message arriving at
 * onCallFailed may come from either request.
 */
package com.norronix.workspace.login.presenter;

import com.norronix.workspace.login.view.UserConfirmationView;

public class UserConfirmationPresenter implements UserConfirmationInteractor.UserConfirmationListener {
    private final UserConfirmationView userConfirmationView;
    private final UserConfirmationInteractor userConfirmationInteractor;

    public UserConfirmationPresenter(UserConfirmationView userConfirmationView) {
        this.userConfirmationView = userConfirmationView;
        this.userConfirmationInteractor = new UserConfirmationInteractor();
    }

    public void checkConfirmation(String email) {
        this.userConfirmationView.showProgress();
        this.userConfirmationInteractor.checkConfirmation(email, this);
    }

    public void resendConfirmationEmail(String email) {
        this.userConfirmationView.showProgress();
        this.userConfirmationInteractor.resendConfirmationEmail(email, this);
    }

    @Override
    public void onError(String message) {
        if (userConfirmationView != null) {
            userConfirmationView.hideProgress();
            userConfirmationView.onCallFailed(message);
        }
    }

    @Override
    public void onCheckConfirmation(boolean checkResult) {
        // checkResult is false both when the account is unconfirmed and when the server returned
        // no body.
        if (userConfirmationView != null) {
            userConfirmationView.hideProgress();
            userConfirmationView.onCheckConfirmation(checkResult);
        }
    }

    @Override
    public void onResendConfirmationEmail(boolean result) {
        if (userConfirmationView != null) {
            userConfirmationView.hideProgress();
            userConfirmationView.onResendConfirmationEmail(result);
        }
    }
}

/*
 * Callbacks for a confirmation screen: progress toggles, a confirmed flag, an email-resend
 * availability flag, or a failure message.
 */
package com.norronix.workspace.login.view;

public interface UserConfirmationView {

    void showProgress();

    void hideProgress();

    void onCheckConfirmation(boolean userIsConfirmed);

    void onResendConfirmationEmail(boolean isEmailVerificationAvailable);

    void onCallFailed(String message);
}

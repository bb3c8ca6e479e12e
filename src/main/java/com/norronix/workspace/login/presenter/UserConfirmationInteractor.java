/*
 * Passes confirmation checks and resend requests for an email to a new RetrofitHelper each time;
 * the listener receives a boolean from either request or an error message.
 */
package com.norronix.workspace.login.presenter;

import com.norronix.workspace.login.network.RetrofitHelper;

public class UserConfirmationInteractor {

    public interface UserConfirmationListener {

        void onCheckConfirmation(boolean checkResult);

        void onResendConfirmationEmail(boolean result);

        void onError(String message);

    }

    public void checkConfirmation(String email, UserConfirmationListener listener) {
        new RetrofitHelper().checkConfirmation(email, listener);
    }

    public void resendConfirmationEmail(String email, UserConfirmationListener listener) {
        new RetrofitHelper().resendConfirmationEmail(email, listener);
    }
}

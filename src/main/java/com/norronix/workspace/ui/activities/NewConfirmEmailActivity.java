/*
 * Waits for the user to confirm a newly registered email, then signs them in and opens
 * HomeActivity. The email, nickname and password arrive as intent extras. One button asks
 * UserConfirmationPresenter whether the address is confirmed, and another asks it to resend the
 * email. A confirmed result starts LoginPresenter.login with grant type "password". A successful
 * login stores the token and nickname in DB_KEYS and clears the task. The activity implements both
 * presenters' view interfaces, so results and progress calls come back through its methods.
 */
package com.norronix.workspace.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norronix.workspace.R;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.login.model.TokenResponse;
import com.norronix.workspace.login.presenter.LoginPresenter;
import com.norronix.workspace.login.presenter.UserConfirmationPresenter;
import com.norronix.workspace.login.view.LoginView;
import com.norronix.workspace.login.view.UserConfirmationView;
import com.norronix.workspace.utils.LogUtil;
import com.norronix.workspace.utils.LoginMeetingUtil;

/**
 * Activity which holds the logic to confirm a new email, and after that redirect the user to the main activity.
 */
public class NewConfirmEmailActivity extends BaseActivity implements UserConfirmationView, LoginView {

    /**
     * Extra keys a caller must fill; a missing or empty value makes the activity finish.
     */
    public static final String USER_EMAIL_KEY = "UserEmailKey";
    public static final String USER_NICKNAME_KEY = "UserNicknameKey";
    public static final String USER_PASSWORD_KEY = "UserPasswordKey";

    private static final String TAG = "ConfirmEmailA";

    private UserConfirmationPresenter userConfirmationPresenter;
    private LoginPresenter loginPresenter;

    private String userEmail;
    private String userNickname;
    private String userPassword;

    private SharedPreferences sharedPreferences;

    @BindView(R.id.activity_confirm_mail_new_toolbar)
    Toolbar toolbar;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_email_new);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // finish() does not end onCreate, so the dialog and presenters below are still built
        // before the activity closes.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            userEmail = extras.getString(USER_EMAIL_KEY, "");
            userNickname = extras.getString(USER_NICKNAME_KEY, "");
            userPassword = extras.getString(USER_PASSWORD_KEY, "");
            if (TextUtils.isEmpty(userEmail) || TextUtils.isEmpty(userNickname) || TextUtils.isEmpty(userPassword)) {
                LogUtil.d(TAG, "User email, nickname or password, were null or empty");
                finish();
            }
        } else {
            LogUtil.d(TAG, "User email, nickname or password were not passed by the previous activity");
            finish();
        }

        // Not cancelable, so the spinner stays until hideProgress dismisses it.
        progressDialog = new ProgressDialog(this, R.style.DialogStyle);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);

        sharedPreferences = getContext().getSharedPreferences("DB_KEYS", MODE_PRIVATE);

        userConfirmationPresenter = new UserConfirmationPresenter(this);
        loginPresenter = new LoginPresenter(this);
    }

    @OnClick(R.id.activity_email_confirmed_button)
    protected void checkConfirmation() {
        userConfirmationPresenter.checkConfirmation(userEmail);
    }

    @OnClick(R.id.activity_send_email_button)
    protected void resendConfirmationEmail() {
        userConfirmationPresenter.resendConfirmationEmail(userEmail);
    }

    /**
     * A call while the dialog is already showing does nothing.
     */
    @Override
    public void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * On true, logs in with the stored base URL and the intent's email and password. On false,
     * shows a message so the user can tap again later.
     */
    @Override
    public void onCheckConfirmation(boolean checkResult) {
        LogUtil.d(TAG, "Confirmation result: " + checkResult);
        if (checkResult) {
            loginPresenter.login(LoginMeetingUtil.getBaseUrl(sharedPreferences), userEmail, userPassword, "password");
        } else {
            showMessage(getString(R.string.mail_not_confirmed_yet));
        }
    }

    @Override
    public void onResendConfirmationEmail(boolean resendConfirmationEmailResult) {
        LogUtil.d(TAG, "Resend confirmation email result: " + resendConfirmationEmailResult);
        if (resendConfirmationEmailResult) {
            showMessage(getString(R.string.another_mail_sent));
        } else {
            showMessage(getString(R.string.error_sending_mail_again));
        }
    }

    /**
     * Shows the presenter's error text, then also a generic login-error Snackbar.
     */
    @Override
    public void onCallFailed(String error) {
        showMessage(error);
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.error_login), Snackbar.LENGTH_LONG).show();
    }

    /**
     * The token info and nickname are both written before HomeActivity is started.
     */
    @Override
    public void onLoginOk(TokenResponse tokenResponse, String userPassword) {
        LoginMeetingUtil.saveLoginTokenInfo(this, tokenResponse, userPassword, sharedPreferences);

        LoginMeetingUtil.saveNickname(userNickname, sharedPreferences);
        LogUtil.d(TAG, "Login succeeded, going to the main activity!");
        goToMainHomeActivity();
    }

    /**
     * Repeats the same login request with unchanged credentials.
     */
    @Override
    public void onCallUnauthorized() {
        loginPresenter.login(LoginMeetingUtil.getBaseUrl(sharedPreferences), userEmail, userPassword, "password");
    }

    /**
     * NEW_TASK together with CLEAR_TASK removes this activity and the rest of the task, so Back
     * from home cannot return to the confirmation screen.
     */
    protected void goToMainHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The toolbar home arrow goes through onBackPressed; every other item is left to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Only closes this screen, returning to whatever activity is below it.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}

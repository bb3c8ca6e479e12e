/*
 * Email and password login screen. attemptLogin checks a server URL taken from string resources,
 * then the email and password, saves the URL and hands the credentials to LoginPresenter, with the
 * activity as its LoginView. Success stores the token and replaces the task with HomeActivity. An
 * unauthorized reply triggers another login with the stored credentials, and a failure shows a
 * generic Snackbar.
 */
package com.norronix.workspace.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.webkit.URLUtil;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norronix.workspace.R;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.login.model.TokenResponse;
import com.norronix.workspace.login.presenter.LoginPresenter;
import com.norronix.workspace.login.view.LoginView;
import com.norronix.workspace.utils.LogUtil;
import com.norronix.workspace.utils.LoginMeetingUtil;

public class NewLoginActivity extends BaseActivity implements LoginView {

    private static final String TAG = "NewLoginActivity";

    /**
     * Opened in onCreate; receives the base URL before each login request and the token info after
     * success, and supplies the stored credentials for the retry in onCallUnauthorized.
     */
    SharedPreferences sharedPreferences;
    LoginPresenter loginPresenter;

    @BindView(R.id.activity_login_new_toolbar) Toolbar toolbar;
    @BindView(R.id.activity_login_new_email_til) TextInputLayout emailTil;
    @BindView(R.id.activity_login_new_password_til) TextInputLayout passwordTil;
    @BindView(R.id.activity_login_new_email_tied) TextInputEditText emailTied;
    @BindView(R.id.activity_login_new_password_tied) TextInputEditText passwordTied;

    ProgressDialog progressDialog;
    /**
     * Set once in onCreate from resources; nothing on this screen changes it.
     */
    String loginUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        loginPresenter = new LoginPresenter(this);

        progressDialog = new ProgressDialog(this, R.style.DialogStyle);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);

        sharedPreferences = getContext().getSharedPreferences("DB_KEYS", Context.MODE_PRIVATE);
        //the login url comes from resources
        loginUrl = getResources().getString(R.string.default_url_https);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @OnClick(R.id.activity_login_button)
    protected void attemptLogin() {
        // With no context the click does nothing.
        if (getContext() != null) {
            boolean cancel = false;

            // Checks run in order: URL present, URL well formed, email, password; the first
            // failure shows its message and no request is sent.
            if (TextUtils.isEmpty(loginUrl)) {
                cancel = true;
                showError(getString(R.string.error_url_login));
            } else if (!URLUtil.isValidUrl(loginUrl)) {
                cancel = true;
                showError(getString(R.string.error_url_login_not_valid));
            } else {
                Editable usernameValue = emailTied.getText();
                // An email error is shown both as a Snackbar and on the field's layout;
                // setError(null) in the success branch clears an error left by an earlier attempt.
                if (usernameValue == null || usernameValue.toString().isEmpty() ||
                        (!Patterns.EMAIL_ADDRESS.matcher(usernameValue.toString()).matches())) {
                    cancel = true;
                    showError(getString(R.string.error_username_login));
                    emailTil.setError(getString(R.string.error_username_login));
                } else { //mail is ok
                    emailTil.setError(null);

                    Editable passwordValue = passwordTied.getText();
                    if (passwordValue == null || passwordValue.toString().isEmpty()) {
                        cancel = true;
                        showError(getString(R.string.error_password_login));
                        passwordTil.setError(getString(R.string.error_password_login));
                    } else { //passoword is ok
                        passwordTil.setError(null);
                    }

                    // Only the password check can set cancel at this point, because earlier
                    // failures never reach this block.
                    if(!cancel) {
                        //save base url
                        LoginMeetingUtil.saveBaseUrl(loginUrl, sharedPreferences);
                        // The URL is saved before the request, so it is stored even if this login
                        // fails, and onCallUnauthorized reads it back from preferences.
                        loginPresenter.login(loginUrl, usernameValue.toString(),
                                passwordValue.toString(), "password");
                    }
                }
            }
        }
    }

    @OnClick(R.id.activity_login_sign_up)
    protected void goToSignUp(){
        startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/customer/account/create")));
    }

    @OnClick(R.id.activity_login_forgot_password)
    protected void goToForgetPassword(){
        startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/customer/account/forgotpassword")));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void showProgress() {
        if (progressDialog != null && ! progressDialog.isShowing()) {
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
     * Retries with values read from preferences rather than from the form; a missing username
     * arrives as null.
     */
    @Override
    public void onCallUnauthorized() {
        //autologin
        loginPresenter.login(LoginMeetingUtil.getBaseUrl(sharedPreferences),
                sharedPreferences.getString(Configuration.USERNAME, null),
                LoginMeetingUtil.getPwd(this, sharedPreferences),
                "password");
    }

    @Override
    public void onCallFailed(String message) {
        // The presenter's message is ignored; the Snackbar always shows the generic login error
        // string.
        hideProgress();
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.error_login), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onLoginOk(TokenResponse tokenResponse, String password) {
        LoginMeetingUtil.saveLoginTokenInfo(this, tokenResponse, password, sharedPreferences);
        LogUtil.d(TAG, "Login succeeded, going to the main activity!");
        goToMainHomeActivity();
    }

    protected void goToMainHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        // Clears the task so Back does not return here; unlike the home screen, no intent action
        // or data is forwarded.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void showError(String message) {
        // Used for the validation errors in attemptLogin; each Snackbar attaches to the window's
        // content view.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

}

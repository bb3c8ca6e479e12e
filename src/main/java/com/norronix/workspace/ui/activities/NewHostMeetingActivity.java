/*
 * Sign-up screen for hosting: it collects an email and a nickname, requires the terms switch to be
 * on, and asks UserRegistrationPresenter to create the user. The activity is the presenter's view.
 * The presenter drives the spinner through showProgress and hideProgress and reports back through
 * onUserCreated or onCallFailed. A created user's details are passed on to
 * NewConfirmEmailActivity.
 */
package com.norronix.workspace.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norronix.workspace.R;
import com.norronix.workspace.login.presenter.UserRegistrationPresenter;
import com.norronix.workspace.login.view.UserRegistrationView;
import com.norronix.workspace.utils.LogUtil;

public class NewHostMeetingActivity extends BaseActivity implements UserRegistrationView {

    private static final String TAG = "NewHostMeetingA";

    @BindView(R.id.activity_host_meeting_new_toolbar) Toolbar toolbar;

    @BindView(R.id.activity_host_meeting_new_email_tied) TextInputEditText emailTied;
    @BindView(R.id.activity_host_meeting_new_nickname_tied) TextInputEditText nicknameTied;

    @BindView(R.id.activity_host_meeting_new_terms_switch) SwitchCompat termsSwitch;

    private ProgressDialog progressDialog;
    private UserRegistrationPresenter userRegistrationPresenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_meeting_new);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Not cancelable, so the spinner stays until hideProgress dismisses it.
        progressDialog = new ProgressDialog(this, R.style.DialogStyle);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);

        userRegistrationPresenter = new UserRegistrationPresenter(this);
    }

    @OnClick(R.id.activity_host_meeting_verify)
    protected void verifyMail(){
        // Terms are checked first; with the switch off, the text fields are not read at all.
        if(!termsSwitch.isChecked()){
            showMessage(getString(R.string.must_accept_terms));
        } else {
            String email = emailTied.getText().toString();
            String nickname = nicknameTied.getText().toString();
            // Both fields must be non-empty and the email must match the platform email pattern;
            // e.g. an email typed without an "@" fails, and every case shows the same message.
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(nickname) || (!Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
                showMessage(getString(R.string.insert_valid_email_nickname));
            } else {
                userRegistrationPresenter.createUser(email, nickname);
            }
        }
    }

    @OnClick(R.id.activity_host_meeting_terms)
    protected void goToTerms(){
        startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/terms-of-service")));
    }

    @Override
    public void showProgress() {
        // The guards make repeated show or hide calls harmless.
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

    @Override
    public void onUserCreated(String email, String nickname, String password) {
        LogUtil.d(TAG, "Created user: " + email + "-" + nickname);

        // All three values, the password included, travel as extras under these literal keys, so
        // the receiving screen must use the same strings.
        Intent intent = new Intent(this, NewConfirmEmailActivity.class);
        intent.putExtra("UserEmailKey", email);
        intent.putExtra("UserNicknameKey", nickname);
        intent.putExtra("UserPasswordKey", password);
        startActivity(intent);
    }

    @Override
    public void onCallFailed(String message) {
        // Shows the presenter's message text unchanged.
        showMessage(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar arrow goes through onBackPressed, so both paths just finish this screen.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}

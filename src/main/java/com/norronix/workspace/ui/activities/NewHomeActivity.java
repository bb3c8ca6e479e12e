/*
 * Entry screen that, on launch, either signs in silently, opens the meeting-join screen from an
 * "rms" deep link, or waits for one of four buttons. onCreate reads the last base URL, username
 * and password from the "DB_KEYS" preferences. With all three present it asks a LoginPresenter to
 * log in and, on success, moves to HomeActivity; otherwise it checks the launch intent for a deep
 * link. onCreate and onNewIntent both use manageJoinMeetingIntent for that check. Both navigation
 * helpers copy the action and data of whatever getIntent() holds at that moment.
 */
package com.norronix.workspace.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norronix.workspace.R;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.login.model.TokenResponse;
import com.norronix.workspace.login.presenter.LoginPresenter;
import com.norronix.workspace.login.view.LoginView;
import com.norronix.workspace.utils.LogUtil;
import com.norronix.workspace.utils.LoginMeetingUtil;

public class NewHomeActivity extends BaseActivity {

    private static final String TAG = "NewHomeActivity";
    /**
     * Opened in onCreate; read for the stored credentials and handed to saveLoginTokenInfo after a
     * successful login.
     */
    SharedPreferences sharedPreferences;
    LoginPresenter loginPresenter;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent before the deep-link check, because goToJoinMeetingWithIntent
        // reads getIntent(); without this it would forward the intent the activity was first
        // created with.
        setIntent(intent);
        LogUtil.d(TAG, "onNewIntent");
        boolean mustSkipLogin = manageJoinMeetingIntent(intent);
        if (mustSkipLogin) {
            //intent is correct and the app must avoid login. Go directly to JoinMeeting with intent params
            LogUtil.d(TAG, "onNewIntent - Skipping login, the app has been opened through a link. Join to JoinAMeeting");
            goToJoinMeetingWithIntent();
        }
    }

    /**
     * Check the intent from deep links and extract necessary information
     * @param intent launcher intent
     * @return true if the intent is valid, false otherwise
     */
    private boolean manageJoinMeetingIntent(Intent intent) {
        LogUtil.d(TAG, "Managing new intent");
        // Rejects a null intent, any action other than VIEW (compared case-insensitively) and an
        // intent without data; e.g. a plain launcher MAIN intent returns false here.
        if (intent == null || (TextUtils.isEmpty(intent.getAction())) || (!intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)) || (intent.getData() == null)) {
            //intent is null or action is empty/not valid or data is null => bad intent
            return false;
        } else {
            Uri incomingUri = Uri.parse(intent.getData().toString());
            LogUtil.d(TAG, "RETRIEVED URI: " + incomingUri.toString());
            // Only the scheme decides the result: "RMS" also passes because of the
            // case-insensitive compare, while "https" fails.
            if ((incomingUri.getScheme() == null) || (!incomingUri.getScheme().equalsIgnoreCase("rms"))) {
                //scheme is different: this is not an RMS URI => bad intent
                return false;
            } else {
                LogUtil.d(TAG, "RMS URI");
                // These query parameters are only logged; none is checked, so a matching URI
                // without any of them still returns true.
                String serverNameUrl = incomingUri.getQueryParameter("ServerUrl");
                String meetingId = incomingUri.getQueryParameter("MeetingId");
                String meetingPin = incomingUri.getQueryParameter("PIN");
                LogUtil.d(TAG, "LINK RMS SERVER URL: " + serverNameUrl);
                LogUtil.d(TAG, "LINK RMS SERVER MEETING ID: " + meetingId);
                // the PIN itself is not logged
                LogUtil.d(TAG, "LINK RMS SERVER PIN: " + (TextUtils.isEmpty(meetingPin) ? "none" : "****"));
                return true;
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_new);
        ButterKnife.bind(this);

        sharedPreferences = getContext().getSharedPreferences("DB_KEYS", Context.MODE_PRIVATE);

        // Inline view whose progress callbacks do nothing and whose errors are only logged, so a
        // failed silent login leaves the user on this screen with its buttons.
        loginPresenter = new LoginPresenter(new LoginView() {
            @Override
            public void showProgress() {

            }

            @Override
            public void hideProgress() {

            }

            @Override
            public void onCallUnauthorized() {
                LogUtil.d(TAG, "Tried authorizing the user, but the token has expired");
            }

            @Override
            public void onCallFailed(String failureMessage) {
                LogUtil.d(TAG, "Tried authorizing the user, but an error occurred: " + failureMessage);
            }

            @Override
            public void onLoginOk(TokenResponse tokenResponse, String password) {
                // The token is stored before navigating; goToMainHomeActivity then forwards the
                // launch intent's action and data, which on this path still carry any deep link
                // because the intent is consumed only when no user is stored.
                LoginMeetingUtil.saveLoginTokenInfo(NewHomeActivity.this, tokenResponse, password, sharedPreferences);
                LogUtil.d(TAG, "Login succeeded, going to the main activity!");
                goToMainHomeActivity();
            }
        });

        //login at startup
        LogUtil.d(TAG, "Trying login at start");

        String lastBaseUrl = LoginMeetingUtil.getBaseUrl(sharedPreferences);
        String lastUsername = sharedPreferences.getString(Configuration.USERNAME, null);
        String lastPassword = LoginMeetingUtil.getPwd(this, sharedPreferences);

        // All three stored values must be non-empty for a silent login; one missing value skips
        // the presenter entirely.
        if (TextUtils.isEmpty(lastBaseUrl) ||
                TextUtils.isEmpty(lastUsername) ||
                TextUtils.isEmpty(lastPassword)) {
            LogUtil.d(TAG, "No previous user found");
            Intent intent = getIntent();
            boolean mustSkipLogin = manageJoinMeetingIntent(intent);
            if (mustSkipLogin) {
                // there's no user logged in the app, but the app must avoid login and go directly to JoinMeeting with intent params
                LogUtil.d(TAG, "Skipping login, the app has been opened through a link. Go to JoinAMeeting");
                goToJoinMeetingWithIntent();
            }
            //consume the data
            setIntent(new Intent());
        } else {
            // The result arrives later through the LoginView callbacks defined above.
            loginPresenter.login(lastBaseUrl, lastUsername, lastPassword, "password");
        }
    }

    protected void goToMainHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK empties the current task, so Back from HomeActivity does not
        // return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Intent receivedIntent = getIntent();
        // Copying action and data lets the next screen see the same deep link this activity
        // received.
        if (receivedIntent != null) {
            intent.setAction(receivedIntent.getAction());
            intent.setData(receivedIntent.getData());
        }
        startActivity(intent);
    }

    protected void goToJoinMeetingWithIntent() {
        Intent intent = new Intent(this, JoinAMeetingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            intent.setAction(receivedIntent.getAction());
            intent.setData(receivedIntent.getData());
        }
        startActivity(intent);
    }

    @OnClick(R.id.buttonJoinMeeting)
    protected void goToJoinMeeting(){
        Intent intent =new Intent(this, JoinAMeetingActivity.class);
        // Same task clearing as the deep-link path, but no intent data is forwarded.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @OnClick(R.id.buttonLogin)
    protected void goToLogin(){
        // Started without flags, so Back returns to this screen.
        startActivity(new Intent(this, NewLoginActivity.class));
    }

    @OnClick(R.id.buttonHostMeeting)
    protected void goToHostMeeting(){
        startActivity(new Intent(this, NewHostMeetingActivity.class));
    }

    @OnClick(R.id.buttonSignUp)
    protected void goToSignUp(){
        // Hands the sign-up page to whichever app handles VIEW for web addresses.
        startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/customer/account/create")));
    }

}

/*
 * Runs the home screen, which swaps menu fragments into containerMenuMain, joins meetings from
 * links and shows login state in the drawer header. onCreate prepares shared preferences, the
 * presenter and the progress dialog, and handles the launch intent. It wires the drawer only when
 * BuildConfig.home_show_nav_bar is set, and the header only when BuildConfig.enable_login is set.
 * Join data comes from an rms VIEW intent, from onGetLink, or from a hosted meeting through
 * onHostMeeting and connect. Paths that end in ConnectionManager.processUrl get callbacks that
 * route its events back to this activity's progress, whiteboard and error handlers. MainSingleton
 * carries the host response from onHostMeeting to connect.
 */
package com.norronix.workspace.ui.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norronix.workspace.BuildConfig;
import com.norronix.workspace.R;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.core.OnConnectionEvent;
import com.norronix.workspace.login.MainSingleton;
import com.norronix.workspace.login.model.HostMeetingResponse;
import com.norronix.workspace.login.presenter.HostMeetingPresenter;
import com.norronix.workspace.login.view.HostMeetingView;
import com.norronix.workspace.ui.dialog.HostMeetingDialogFragment;
import com.norronix.workspace.ui.fragments.BaseFragment;
import com.norronix.workspace.ui.fragments.menu.HomeMenuFragment;
import com.norronix.workspace.ui.fragments.menu.MyMeetingsMenuFragment;
import com.norronix.workspace.ui.fragments.menu.MyNotesMenuFragment;
import com.norronix.workspace.ui.fragments.menu.SettingsMenuFragment;
import com.norronix.workspace.utils.LogUtil;
import com.norronix.workspace.utils.LoginMeetingUtil;

import io.fabric.sdk.android.Fabric;

/**
 * Implements HostMeetingView to receive presenter results, and HomeToolbarManager so that menu
 * fragments can drive the shared toolbar.
 */
public class HomeActivity extends BaseActivity implements HostMeetingView, HomeToolbarManager {

    private static final String TAG = "HomeActivity";

    @BindView(R.id.contentFrame)
    View contentFrame;
    @BindView(R.id.navigationView)
    NavigationView navigationView;
    @BindView(R.id.drawerLayout)
    DrawerLayout drawerLayout;
    @BindView(R.id.containerMenuMain)
    View containerMenuMain;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    View loginHeader;
    ImageView userImage;
    TextView usernameNavHeader;
    /**
     * Created in onCreate with this activity as its view; the header click and the onGetLink
     * fallback both call it.
     */
    HostMeetingPresenter hostMeetingPresenter;
    /**
     * Private "DB_KEYS" store holding the username, the login status and the UNIQUEPIN choice used
     * when connecting.
     */
    SharedPreferences sharedPreferences;
    /**
     * Spinner shown and hidden only through showProgress and hideProgress, which post to the UI
     * thread.
     */
    ProgressDialog progressDialog;
    FirebaseAnalytics firebaseAnalytics;
    private boolean isMenuOpen = false;
    /**
     * Request code sent with the storage permission request in onCreate.
     */
    private final int MY_PERMISSION_WRITE_EXTERNAL_STORAGE = 1002;

    public HomeActivity() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.d(TAG, "onNewIntent");
        manageJoinMeetingIntent(intent);
        // Replaces the stored intent with one that has no action, so a later getIntent returns
        // nothing that manageJoinMeetingIntent would act on.
        setIntent(new Intent());
    }

    /**
     * Acts only on an ACTION_VIEW intent (case-insensitive) with data and an rms scheme; any other
     * intent is ignored without feedback.
     */
    private void manageJoinMeetingIntent(Intent intent) {
        LogUtil.d(TAG, "Managing new intent");
        if (intent != null &&
                !TextUtils.isEmpty(intent.getAction()) &&
                intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW) &&
                intent.getData() != null) {

            Uri uri = Uri.parse(intent.getData().toString());
            LogUtil.d(TAG, "RETRIEVED URI: " + uri.toString());

            if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("rms")) {
                //rms
                LogUtil.d(TAG, "RMS URI");
                // Query parameter names are case-sensitive, so ServerUrl, MeetingId and PIN must
                // match exactly.
                String norronixUrl = uri.getQueryParameter("ServerUrl");
                String meetingId = uri.getQueryParameter("MeetingId");
                String pin = uri.getQueryParameter("PIN");

                LogUtil.d(TAG, "LINK RMS SERVER URL: " + norronixUrl);
                LogUtil.d(TAG, "LINK RMS SERVER MEETING ID: " + meetingId);
                // Logs "***" when a PIN is present and "null" when it is absent, so the PIN itself
                // never reaches the log.
                LogUtil.d(TAG, "LINK RMS SERVER PIN: " + (pin != null ? "***" : null));

                // All three values are required. For example, an rms link with ServerUrl and
                // MeetingId but no PIN skips the join and shows the share-link error toast.
                if (!(norronixUrl == null || meetingId == null || pin == null)) {
                    connectFromLink(norronixUrl, meetingId, pin);
                    return;
                }

                Toast.makeText(getContext(), getResources().getString(R.string.connect_share_link_error), Toast.LENGTH_LONG).show();

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);

        // get firebase analytics instance
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Initialize Fabric with Crashlytics.
        Fabric fabric = new Fabric.Builder(this)
                .kits(new Crashlytics())
                .debuggable(true)
                .build();
        Fabric.with(fabric);

        sharedPreferences = getContext().getSharedPreferences("DB_KEYS", Context.MODE_PRIVATE);
        hostMeetingPresenter = new HostMeetingPresenter(this);

        progressDialog = new ProgressDialog(this, R.style.DialogStyle);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(getResources().getString(R.string.loading));
        // Not cancelable, so the user cannot dismiss the spinner while a connection is in
        // progress.
        progressDialog.setCancelable(false);

        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeAsUpIndicator(R.drawable.ic_main_menu);
        }

        // get file write permission
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                MY_PERMISSION_WRITE_EXTERNAL_STORAGE);

        // handle a join meeting link
        Intent intent = getIntent();
        // The launch link is handled once, then cleared by the next line, the same way onNewIntent
        // does it.
        manageJoinMeetingIntent(intent);
        setIntent(new Intent());

        // if show nav bar
        if (BuildConfig.home_show_nav_bar) {
            drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                    // Moves the content over by the visible share of the drawer and narrows it by
                    // the same amount, so it sits beside the drawer instead of under it. For
                    // example, with a 300px drawer, a 1080px window and offset 0.5, the content
                    // moves 150px and becomes 930px wide.
                    containerMenuMain.setTranslationX(navigationView.getWidth() * slideOffset);
                    containerMenuMain.getLayoutParams().width = (int) (getWindow().getDecorView().getWidth() - (navigationView.getWidth() * slideOffset));
                    containerMenuMain.requestLayout();
                }

                @Override
                public void onDrawerOpened(@NonNull View drawerView) {
                    containerMenuMain.requestLayout();
                }

                @Override
                public void onDrawerClosed(@NonNull View drawerView) {
                    containerMenuMain.requestLayout();
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    // Refreshes the header on every drawer state change so that login and logout
                    // show up; setUsernameHeader returns early when login is disabled.
                    setUsernameHeader();
                }
            });

            // Checks the item, closes the drawer and replaces the content fragment. Returning true
            // keeps the item shown as selected.
            navigationView.setNavigationItemSelectedListener(menuItem -> {
                menuItem.setChecked(true);
                drawerLayout.closeDrawers();
                showMenu(menuItem.getItemId());
                return true;
            });

            navigationView.setCheckedItem(R.id.nav_home);
        } else {
            // With no nav bar, the drawer is locked shut and hidden, so it cannot be swiped open.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            navigationView.setVisibility(View.GONE);
        }


        if (BuildConfig.enable_login) {
            // The header views are looked up only here, which is why setUsernameHeader must not
            // run when login is disabled.
            loginHeader = navigationView.getHeaderView(0);
            usernameNavHeader = loginHeader.findViewById(R.id.loginTv);
            userImage = loginHeader.findViewById(R.id.logoImg);

            // A logged-out user gets the login flow, and a logged-in user gets the logout
            // confirmation.
            loginHeader.setOnClickListener(v -> {
                if (!LoginMeetingUtil.getLoginStatus(sharedPreferences)) {
                    LoginMeetingUtil.login(hostMeetingPresenter, getContext(), getSupportFragmentManager());
                } else {
                    checkExit();
                }
            });
        }

        // Every creation starts on the home fragment, whatever fragment was shown before.
        showMenu(R.id.nav_home);

    }

    /**
     * Maps a drawer item id to a toolbar title and a new fragment. An unknown id leaves fragment
     * null, so neither the title nor the content changes.
     */
    private void showMenu(int itemId) {

        Fragment fragment = null;

        switch (itemId) {
            case R.id.nav_home:
                toolbar.setTitle(R.string.home);
                fragment = new HomeMenuFragment();
                break;
            case R.id.nav_meetings:
                toolbar.setTitle(R.string.my_meetings);
                fragment = new MyMeetingsMenuFragment();
                break;
            case R.id.nav_note:
                toolbar.setTitle(R.string.my_notes);
                fragment = new MyNotesMenuFragment();
                break;
            case R.id.nav_settings:
                toolbar.setTitle(R.string.settings);
                fragment = new SettingsMenuFragment();
                break;
        }

        if (fragment != null) {
            ((BaseFragment) fragment).setHomeToolbarManager(this);
            LogUtil.d(TAG, "Opening fragment: " + fragment.getClass().getCanonicalName());
            // commitNowAllowingStateLoss runs the replace immediately and is allowed after state
            // has been saved, so onBackPressed sees the new fragment as visible right away.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(
                            R.id.containerMenuMain,
                            fragment)
                    .commitNowAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // When home_show_home_toolbar is off, back from any visible non-home fragment returns to
        // home instead of leaving. The default back action runs only when no such fragment is
        // visible.
        if (BuildConfig.home_show_home_toolbar) {
            super.onBackPressed();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();

            if (fragmentManager != null) {
                // Returns at the first visible fragment that is not HomeMenuFragment.
                for (Fragment fragment : fragmentManager.getFragments()) {
                    if (fragment != null && fragment.isVisible()) {
                        if (!(fragment instanceof HomeMenuFragment)) {
                            LogUtil.d(TAG, "Switching to HomeMenuFragment");
                            showMenu(R.id.nav_home);
                            return;
                        }
                    }
                }
            }

            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean callSuper = true;

        switch (item.getItemId()) {
            // The toolbar's home button toggles the drawer when the nav bar is enabled, and
            // otherwise acts as back. In both cases the event is consumed and super is not called.
            case android.R.id.home:
                if (BuildConfig.home_show_nav_bar) {
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawers();
                    } else {
                        drawerLayout.openDrawer(Gravity.START);
                    }
                } else {
                    onBackPressed();
                }
                callSuper = false;
        }

        if (callSuper) {
            // Every item other than android.R.id.home falls through to the default handling.
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * The four toolbar methods are called by fragments through the HomeToolbarManager set in
     * showMenu.
     */
    @Override
    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    /**
     * Restores the same menu indicator that onCreate installs.
     */
    @Override
    public void setDrawerIndicator() {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeAsUpIndicator(R.drawable.ic_main_menu);
        }
    }

    @Override
    public void setBackIndicator() {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
    }

    private void goToHostMeeting() {
        if (this != null)
            Toast.makeText(this, "LOGIN back", Toast.LENGTH_LONG).show();
    }

    /**
     * Asks before logging out. Cancel only closes the dialog; Logout clears the login data, resets
     * MainSingleton, refreshes the header and closes the drawer.
     */
    private void checkExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle(R.string.logout_message);

        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.logout, (dialog, which) -> {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            LoginMeetingUtil.logoutUser(sharedPreferences);
            // Resetting the singleton drops any stored host response, so connect cannot use one
            // from before the logout.
            MainSingleton.resetInstance();

            setUsernameHeader();
            dialog.dismiss();
            drawerLayout.closeDrawers();
        });

        builder.show();
    }

    private void setUsernameHeader() {
        if (!BuildConfig.enable_login) return; // the header views are looked up only with login on
        String username = sharedPreferences.getString(Configuration.USERNAME, null);
        // Shows the stored username, or the login label when none is stored or it is empty; the
        // avatar is always the fixed drawable.
        usernameNavHeader.setText((username == null || username.equalsIgnoreCase("")) ? getContext().getResources().getString(R.string.login) : username);
        RequestOptions requestOptions = RequestOptions.fitCenterTransform();
        Glide.with(getContext())
                .load(R.drawable.avatar)
                .apply(requestOptions)
                .into(userImage);
    }

    @Override
    protected void showProgress() {
        try {
            // Posting to the UI thread lets ConnectionManager callbacks call this from any thread;
            // any exception is only logged.
            runOnUiThread(() -> {
                if (progressDialog != null)
                    progressDialog.show();
            });
        } catch (Exception e) {
            LogUtil.d(TAG, "Exception: " + e.getMessage());
        }
    }

    @Override
    protected void hideProgress() {
        try {
            runOnUiThread(() -> {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.hide();
            });
        } catch (Exception e) {
            LogUtil.d(TAG, "Exception: " + e.getMessage());
        }
    }

    @Override
    public void showProgressHost() {

    }

    @Override
    public void hideProgressHost() {

    }

    @Override
    public void onCallUnauthorized() {

    }

    @Override
    public void onCallFailed(String error) {
        // The error text from the presenter is shown directly as a long toast.
        Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onHostMeeting(HostMeetingResponse hostMeetingResponse) {
        if (getFragmentManager() != null) {
            // Stores the response where connect reads it, so it must be set before the dialog's
            // listener calls connect.
            MainSingleton.getInstance().hostMeetingResponse = hostMeetingResponse;
            HostMeetingDialogFragment hostMeetingDialogFragment = new HostMeetingDialogFragment();
            hostMeetingDialogFragment.setHostMeetingDialogListener(this::connect);
            if (getFragmentManager() != null)
                hostMeetingDialogFragment.show(getSupportFragmentManager(), null);
            // Refreshes the header from whatever username is now stored.
            setUsernameHeader();
        }
    }

    @Override
    public void onGetLink(final String hostUri) {

        Uri uri = Uri.parse(hostUri);
        LogUtil.d(TAG, "onGetLink: " + uri.toString());
        String norronixUrl = uri.getQueryParameter("ServerUrl");
        String meetingId = uri.getQueryParameter("MeetingId");
        String pin = uri.getQueryParameter("PIN");

        LogUtil.d(TAG, "LINK SERVER URL: " + norronixUrl);
        LogUtil.d(TAG, "LINK SERVER MEETING ID: " + meetingId);
        LogUtil.d(TAG, "LINK SERVER PIN: " + (pin != null ? "***" : null));
        if (!(norronixUrl == null || meetingId == null || pin == null))
            connectFromLink(norronixUrl, meetingId, pin);
        else {
            String id = uri.getQueryParameter("id");
            String url = uri.getScheme() + "://" + uri.getAuthority();
            LogUtil.d(TAG, "RETRYING WITH: " + url);
            hostMeetingPresenter.onHostLink(url, id);
        }
    }

    /**
     * Requires MainSingleton's hostMeetingResponse, as set by onHostMeeting. An empty sharable URL
     * is reported through showError; otherwise a trailing slash is ensured, so ".../room" becomes
     * ".../room/".
     */
    public void connect() {

        String url = MainSingleton.getInstance().hostMeetingResponse.getMItem1().getSharableUrl();

        if (url.isEmpty())
            showError(new Throwable(getString(R.string.error_url)));
        else {
            if (!url.endsWith("/"))
                url = url.concat("/");

            // Records that the share link should be shown, before the connection starts.
            LoginMeetingUtil.saveShowShareLink(true, sharedPreferences);
            // The moderator PIN is used when UNIQUEPIN is true, which is also the default when it
            // is unset; otherwise the client PIN is used. The username passed in may be null.
            ConnectionManager.processUrl(
                    this,
                    url,
                    MainSingleton.getInstance().hostMeetingResponse.getMItem1().getMeetingId(),
                    (sharedPreferences.getBoolean(Configuration.UNIQUEPIN, true) ?
                            MainSingleton.getInstance().hostMeetingResponse.getMItem1().getModeratorPin() :
                            MainSingleton.getInstance().hostMeetingResponse.getMItem1().getClientPin()),
                    sharedPreferences.getString(Configuration.USERNAME, null), new OnConnectionEvent() {
                        @Override
                        public void showProgress() {
                            HomeActivity.this.showProgress();
                        }

                        @Override
                        public void hideProgress() {
                            HomeActivity.this.hideProgress();
                        }

                        @Override
                        public void openWhiteboard() {
                            HomeActivity.this.openWhiteboard();
                        }

                        @Override
                        public void showError(Throwable throwable) {
                            HomeActivity.this.showError(throwable);
                        }
                    });
        }
    }

    /**
     * Joins with values taken from a link. The stored username is used when present, and the
     * device name from Settings.Global is used only when no username key exists.
     */
    public void connectFromLink(String norronixUrl, String meetingId, String pin) {
        ConnectionManager.processUrl(
                this,
                true,
                norronixUrl,
                meetingId,
                pin,
                sharedPreferences.getString(Configuration.USERNAME, Settings.Global.getString(getContentResolver(), Settings.Global.DEVICE_NAME)),
                new OnConnectionEvent() {
                    // Each event is forwarded to this activity's own handler, so the same progress
                    // and error UI serves every join path.
                    @Override
                    public void showProgress() {
                        HomeActivity.this.showProgress();
                    }

                    @Override
                    public void hideProgress() {
                        HomeActivity.this.hideProgress();
                    }

                    @Override
                    public void openWhiteboard() {
                        HomeActivity.this.openWhiteboard();
                    }

                    @Override
                    public void showError(Throwable throwable) {
                        HomeActivity.this.showError(throwable);
                    }
                });
    }

}

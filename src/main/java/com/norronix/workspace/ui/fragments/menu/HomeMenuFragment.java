/*
 * Shows the home menu, whose entries lead to joining a meeting, the meetings list, settings, an
 * external web page or hosting a meeting. Joining and hosting both check a stored flag first; when
 * it is unset they show a name dialog, and the dialog's save callback continues along the same
 * path. Hosting runs through callFromLogin, which does one of three things: it logs in, it creates
 * a first meeting through HostMeetingPresenter, or it opens the host screen for a meeting already
 * held in MainSingleton. The presenter reports back through this fragment's HostMeetingView
 * methods. An unauthorized reply triggers a fresh login followed by another callFromLogin. The
 * preferences and progress dialog are created in onCreateView, so every click handler assumes the
 * view has been built.
 */
package com.norronix.workspace.ui.fragments.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.norronix.workspace.BuildConfig;
import com.norronix.workspace.R;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.login.MainSingleton;
import com.norronix.workspace.login.model.HostMeetingResponse;
import com.norronix.workspace.login.model.TokenResponse;
import com.norronix.workspace.login.presenter.HostMeetingPresenter;
import com.norronix.workspace.login.presenter.LoginPresenter;
import com.norronix.workspace.login.view.HostMeetingView;
import com.norronix.workspace.login.view.LoginView;
import com.norronix.workspace.ui.activities.HomeActivity;
import com.norronix.workspace.ui.activities.JoinAMeetingActivity;
import com.norronix.workspace.ui.dialog.HostMeetingDialogFragment;
import com.norronix.workspace.ui.dialog.NameDialogFragment;
import com.norronix.workspace.ui.fragments.BaseFragment;
import com.norronix.workspace.utils.LogUtil;
import com.norronix.workspace.utils.LoginMeetingUtil;

import java.util.UUID;

public class HomeMenuFragment extends BaseFragment implements HostMeetingView {
    private static final String TAG = "HomeMenuFragment";

    @BindView(R.id.hostMeeting)
    View hostMeetingLayout;
    @BindView(R.id.buttonMyMeetings)
    View myMeetingsLayout;
    @BindView(R.id.fragment_home_settings_button)
    View settingsButton;

    /**
     * Opens the "DB_KEYS" file in onCreateView; the join and host gates, the login steps and the
     * token lookup all read through this field.
     */
    SharedPreferences sharedPreferences;
    ProgressDialog progressDialog;
    HostMeetingPresenter hostMeetingPresenter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_home_menu, null);
        ButterKnife.bind(this, view);

        // Build flags decide which entries appear, and a GONE view receives no clicks, so its
        // handler cannot be reached from the screen.
        hostMeetingLayout.setVisibility(BuildConfig.home_show_host_meeting ? View.VISIBLE : View.GONE);
        myMeetingsLayout.setVisibility(BuildConfig.home_show_my_meeting ? View.VISIBLE : View.GONE);
        setToolbarDrawerIndicator();
        if (!BuildConfig.home_show_nav_bar){
            hideToolbar();
        } else {
            setToolbarDrawerIndicator();
        }

        progressDialog = new ProgressDialog(getContext(), R.style.DialogStyle);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(getResources().getString(R.string.loading));
        // The dialog is not cancelable, so it stays up until hideProgressHost or onCallFailed
        // dismisses it.
        progressDialog.setCancelable(false);

        sharedPreferences = getContext().getSharedPreferences("DB_KEYS", Context.MODE_PRIVATE);

        hostMeetingPresenter = new HostMeetingPresenter(this);

        return view;
    }

    @OnClick(R.id.buttonJoinAMeeting)
    protected void buttonJoinAMeeting(){
        if (getContext() != null){
            // The flag defaults to false, so the name dialog appears until NAME_FRAGMENT_SHOW is
            // stored as true. If the user refuses, the click only logs and the user stays on this
            // menu.
            if (!sharedPreferences.getBoolean(Configuration.NAME_FRAGMENT_SHOW,false)){
                NameDialogFragment nameDialogFragment = new NameDialogFragment();
                nameDialogFragment.setNameDialogListener(new NameDialogFragment.NameDialogListener() {
                    @Override
                    public void onSave() {
                        LogUtil.d(TAG,"User set name and mail info for buttonJoinAMeeting()");
                        gotoMeeting();
                    }

                    @Override
                    public void onRefuse() {
                        LogUtil.d(TAG,"User did not set name and mail info for buttonJoinAMeeting()");
                    }
                });

                // Without a fragment manager the dialog is not shown, and the tap has no effect.
                if (getFragmentManager() != null){
                    nameDialogFragment.show(getFragmentManager(),null);
                }
            } else {
                gotoMeeting();
            }
        }


    }

    /**
     * Finishes the current activity after starting the join screen, so going back does not return
     * to this menu.
     */
    private void gotoMeeting(){
        if (getActivity() != null){
            startActivity(new Intent(getActivity(), JoinAMeetingActivity.class));
            getActivity().finish();
        }
    }

    @OnClick(R.id.buttonMyMeetings)
    protected void buttonMyMeetings(){
        // Swaps this fragment out of containerMenuMain and hands over the toolbar manager so the
        // new fragment drives the same toolbar. commitNowAllowingStateLoss applies the change
        // immediately and also works after state has been saved.
        BaseFragment fragment = new MyMeetingsMenuFragment();
        fragment.setHomeToolbarManager(getHomeToolbarManager());

        if (getActivity() != null){
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.containerMenuMain, fragment)
                    .commitNowAllowingStateLoss();
        }
    }

    private void callFromLogin(){
        // Three cases: a user who is not logged in is sent through LoginMeetingUtil.login; a
        // logged-in user with no first item in the stored meeting response gets a new meeting;
        // otherwise the existing meeting's host screen opens.
        if (!LoginMeetingUtil.getLoginStatus(sharedPreferences)){
            LoginMeetingUtil.login(hostMeetingPresenter,getContext(),getFragmentManager());
        } else {
            // Calls getMItem1() on MainSingleton's stored response without a null check, so that
            // response object has to exist before a logged-in user taps host.
            if (MainSingleton.getInstance().hostMeetingResponse.getMItem1() == null){
                LogUtil.d(TAG,"No meeting in memory, we create the first one with the ModeratorPin active");
                String sourceId = UUID.randomUUID().toString();
                // The timestamp is the current time in whole seconds, e.g. 1234567 ms gives 1234.
                Long currentTimestamp = System.currentTimeMillis() / 1000;

                // Uses commit() so UNIQUEPIN is written to storage before the host request is
                // sent.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(Configuration.UNIQUEPIN,true);
                editor.commit();

                // Sends the stored token (null if none is saved), the seconds timestamp, false and
                // a random UUID as source id. The presenter answers through this fragment's
                // HostMeetingView methods.
                hostMeetingPresenter.hostMeeting(sharedPreferences.getString(Configuration.TOKEN,null), getContext(), currentTimestamp,false,sourceId);
            } else {
                LoginMeetingUtil.goToHostMeeting(getFragmentManager());
            }
        }
    }

    /**
     * Applies the same name-dialog gate as joining, then continues into callFromLogin.
     */
    @OnClick(R.id.hostMeeting)
    protected void login(){
        if (getContext() != null){
            if (!sharedPreferences.getBoolean(Configuration.NAME_FRAGMENT_SHOW,false)){
                LogUtil.d(TAG,"Requiring user name and email");
                NameDialogFragment nameDialogFragment = new NameDialogFragment();
                nameDialogFragment.setNameDialogListener(new NameDialogFragment.NameDialogListener() {
                    @Override
                    public void onSave() {
                        LogUtil.d(TAG,"User set name and mail info for login()");
                        callFromLogin();
                    }

                    @Override
                    public void onRefuse() {
                        LogUtil.d(TAG,"User did not set name and mail info for login()");
                    }
                });

                if (getFragmentManager() != null){
                    nameDialogFragment.show(getFragmentManager(),null);
                }

            } else {
                callFromLogin();
            }
        }


    }

    @Optional
    @OnClick(R.id.fragment_home_settings_button)
    protected void buttonSettings(){
        // Opens settings by replacing this fragment in the same container, in the same way as the
        // meetings list.
        BaseFragment fragment = new SettingsMenuFragment();
        fragment.setHomeToolbarManager(getHomeToolbarManager());

        if (getActivity() != null){
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.containerMenuMain, fragment)
                    .commitNowAllowingStateLoss();
        }
    }

    @OnClick(R.id.buttonMagicTools)
    protected void buttonMagicTools(){
        if (getActivity() != null) {
            // Opens a fixed web address in whichever app handles ACTION_VIEW for it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.vendor.example/en_GB/magic-tools"));
            startActivity(intent);
        }
    }

    @Override
    public void showProgressHost() {
        // The null checks guard presenter callbacks that arrive before onCreateView has created
        // the dialog.
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    public void hideProgressHost() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCallUnauthorized() {
        // On an unauthorized reply, logs in again using the stored base URL, username and password
        // with the "password" grant. On success the new token is saved and callFromLogin runs
        // again, which sends a new host request. The other LoginView callbacks are empty, so a
        // failed re-login shows nothing.
        LoginPresenter loginPresenter = new LoginPresenter(new LoginView() {
            @Override
            public void showProgress() {

            }

            @Override
            public void hideProgress() {

            }

            @Override
            public void onCallUnauthorized() {

            }

            @Override
            public void onCallFailed(String msg) {

            }

            @Override
            public void onLoginOk(TokenResponse tokenResponse, String password) {
                LoginMeetingUtil.saveLoginTokenInfo(getContext(), tokenResponse,password,sharedPreferences);
                callFromLogin();
            }
        });

        loginPresenter.login(
                LoginMeetingUtil.getBaseUrl(sharedPreferences),
                sharedPreferences.getString(Configuration.USERNAME,null),
                LoginMeetingUtil.getPwd(getContext(), sharedPreferences),
                "password"
        );
    }

    @Override
    public void onCallFailed(String msg) {
        // Dismisses only a dialog that is showing; the failure message itself is not displayed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onHostMeeting(HostMeetingResponse hostMeetingResponse) {
        if (getFragmentManager() != null) {
            // Stores the response so that the next host tap opens the host screen once getMItem1()
            // is set. The dialog listener casts the activity to HomeActivity to call connect, so
            // this fragment must be hosted by HomeActivity.
            MainSingleton.getInstance().hostMeetingResponse = hostMeetingResponse;

            HostMeetingDialogFragment hostMeetingDialogFragment = new HostMeetingDialogFragment();
            hostMeetingDialogFragment.setHostMeetingDialogListener(() -> ((HomeActivity) getActivity()).connect());
            if (getFragmentManager() != null) {
                hostMeetingDialogFragment.show(getFragmentManager(),null);
            }
        }
    }

    /**
     * Invite links are not used on this screen.
     */
    @Override
    public void onGetLink(String inviteLink) {

    }
}

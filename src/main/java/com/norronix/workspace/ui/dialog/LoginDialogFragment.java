/*
 * Login form with URL, username and password fields that checks them in order, stores the base URL
 * and asks LoginPresenter to log in. Results come back through LoginView: a good login saves the
 * token info and tells the LoginDialogListener, an unauthorized reply retries with the stored
 * credentials, and a failure tells the listener and closes the form. As a HostMeetingView it also
 * reacts to a meeting response by storing it in MainSingleton and opening
 * HostMeetingDialogFragment with a listener that connects through HomeActivity.
 */
package com.norronix.workspace.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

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
import com.norronix.workspace.ui.widgets.MaterialTextInputLayout;
import com.norronix.workspace.utils.LoginMeetingUtil;
import com.norronix.workspace.utils.UtilUi;

public class LoginDialogFragment extends BaseDialogFragment implements LoginView, HostMeetingView {

    @BindView(R.id.editUserName)
    EditText editUserName;
    @BindView(R.id.editPassword)
    EditText editPassword;
    @BindView(R.id.editUrl)
    EditText editUrl;
    @BindView(R.id.textInputLayoutUrl)
    MaterialTextInputLayout textInputLayoutUrl;
    @BindView(R.id.textInputLayoutUserName)
    MaterialTextInputLayout textInputLayoutUsername;
    @BindView(R.id.textInputLayoutPassword)
    MaterialTextInputLayout textInputLayoutPassword;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Must be set before a login result arrives, because onCallFailed and onLoginOk call it
     * without a null check.
     */
    private LoginDialogListener loginDialogListener;
    LoginPresenter loginPresenter;
    HostMeetingPresenter hostMeetingPresenter;
    ProgressDialog progressDialog;
    SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, null);
        ButterKnife.bind(this, view);
        loginPresenter = new LoginPresenter(this);
        hostMeetingPresenter = new HostMeetingPresenter(this);
        progressDialog = new ProgressDialog(getContext(), R.style.DialogStyle);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);

        // Each field is paired with its input layout, whose errors are cleared below as validation
        // passes.
        UtilUi.customSwitchMaterial(editUrl, textInputLayoutUrl);
        UtilUi.customSwitchMaterial(editUserName, textInputLayoutUsername);
        UtilUi.customSwitchMaterial(editPassword, textInputLayoutPassword);
        sharedPreferences = getContext().getSharedPreferences("DB_KEYS", Context.MODE_PRIVATE);

        editUrl.setVisibility(View.VISIBLE);
        editUrl.setEnabled(true);

        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) UtilUi.hideKeyboard(getActivity());
                dismiss();
            }
        });
        toolbar.inflateMenu(R.menu.menu_name);
        // Only the save item starts a login; any item click is reported as handled.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_name_save) {
                    saveLogin();
                }
                return true;
            }
        });
        return view;
    }

    /**
     * Checks stop at the first bad field: an empty URL, then a URL that URLUtil rejects, then an
     * empty username, then an empty password. For example, a valid URL with a blank username
     * clears the URL error, shows the username error and sends nothing.
     */
    private void saveLogin() {
        if (getContext() != null) {
            boolean isValid = true;
            if (editUrl.getText().toString().isEmpty()) {
                showError(getString(R.string.error_url_login));
            } else if (!URLUtil.isValidUrl(editUrl.getText().toString())) {
                showError(getString(R.string.error_url_login_not_valid));
            } else {
                textInputLayoutUrl.setError(null);
                if (editUserName.getText().toString().isEmpty()) {
                    showError(getString(R.string.error_username_login));
                } else {
                    textInputLayoutUsername.setError(null);
                    if (editPassword.getText().toString().isEmpty()) {
                        showError(getString(R.string.error_password_login));
                    } else {
                        textInputLayoutPassword.setError(null);
                        if (isValid) {
                            // The base URL is saved before the request so onCallUnauthorized can
                            // read it back with getBaseUrl.
                            LoginMeetingUtil.saveBaseUrl(editUrl.getText().toString(), sharedPreferences);
                            loginPresenter.login(editUrl.getText().toString(), editUserName.getText().toString(),
                                    editPassword.getText().toString(), "password");
                        }
                    }
                }
            }
        }
    }

    public void setLoginDialogListener(LoginDialogListener loginDialogListener) {
        this.loginDialogListener = loginDialogListener;
    }

    @Override
    public void showProgressHost() {
    }

    @Override
    public void hideProgressHost() {
        progressDialog.hide();
    }

    @Override
    public void showProgress() {
        // The form is dismissed before the spinner appears, so the spinner stays up on its own
        // while the request runs.
        dismiss();
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        progressDialog.hide();
    }

    @Override
    public void onCallUnauthorized() {
        // Retries with the saved base URL, username and password rather than the form contents;
        // the password is fetched with the progress dialog's context.
        loginPresenter.login(LoginMeetingUtil.getBaseUrl(sharedPreferences), sharedPreferences.getString(Configuration.USERNAME, null),
                LoginMeetingUtil.getPwd(progressDialog.getContext(), sharedPreferences), "password");
    }

    @Override
    public void onCallFailed(String error) {
        // The listener hears about the failure before the form closes.
        loginDialogListener.onLoginFailed();
        dismiss();
    }

    @Override
    public void onHostMeeting(HostMeetingResponse hostMeetingResponse) {
        // Does nothing once detached; otherwise the response is published through MainSingleton,
        // where HostMeetingDialogFragment reads it in onResume, before the new dialog is shown.
        if (getFragmentManager() != null) {
            MainSingleton.getInstance().hostMeetingResponse = hostMeetingResponse;
            HostMeetingDialogFragment hostMeetingDialogFragment = new HostMeetingDialogFragment();
            // The activity is cast once here and captured, so the listener's connect call requires
            // a HomeActivity host.
            HomeActivity homeActivity = (HomeActivity) getActivity();
            hostMeetingDialogFragment.setHostMeetingDialogListener(() -> {
                dismiss();
                homeActivity.connect();
            });
            if (getFragmentManager() != null) {
                dismiss();
                hostMeetingDialogFragment.show(getFragmentManager(), null);
            }
        }
    }

    @Override
    public void onGetLink(String link) {
    }

    @Override
    public void onLoginOk(TokenResponse tokenResponse, String password) {
        // Uses the context the progress dialog was built with, which this fragment still holds
        // after showProgress has dismissed it.
        LoginMeetingUtil.saveLoginTokenInfo(progressDialog.getContext(), tokenResponse, password, sharedPreferences);
        loginDialogListener.onLogin();
    }

    public interface LoginDialogListener {
        void onLogin();

        void onLoginFailed();
    }
}

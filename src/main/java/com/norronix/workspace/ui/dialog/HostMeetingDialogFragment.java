/*
 * Full-screen dialog showing the current hosted meeting's URL, short id, client PIN and moderator
 * PIN, read from the response held in MainSingleton. Toggling the moderator-PIN switch or tapping
 * create-new-meeting stores a source id and the switch state in the "DB_KEYS" preferences and asks
 * HostMeetingPresenter for a meeting. The presenter answers through the HostMeetingView callbacks,
 * and onHostMeeting stores the response back in MainSingleton and refreshes the text fields. An
 * unauthorized reply triggers a fresh login with the saved credentials, then repeats the request
 * from the saved preferences.
 */
package com.norronix.workspace.ui.dialog;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norronix.workspace.R;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.login.MainSingleton;
import com.norronix.workspace.login.model.HostMeetingResponse;
import com.norronix.workspace.login.model.MItem1;
import com.norronix.workspace.login.model.TokenResponse;
import com.norronix.workspace.login.presenter.HostMeetingPresenter;
import com.norronix.workspace.login.presenter.LoginPresenter;
import com.norronix.workspace.login.view.HostMeetingView;
import com.norronix.workspace.login.view.LoginView;
import com.norronix.workspace.ui.activities.HomeActivity;
import com.norronix.workspace.utils.LogUtil;
import com.norronix.workspace.utils.LoginMeetingUtil;
import com.norronix.workspace.utils.UtilUi;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.UUID;

public class HostMeetingDialogFragment extends AppCompatDialogFragment implements HostMeetingView {

    @BindView(R.id.meetingUrlValue)
    TextView urlValue;
    @BindView(R.id.meetingIdValue)
    TextView idValue;
    @BindView(R.id.meetingPinValue)
    TextView pinValue;
    @BindView(R.id.switchBtn)
    SwitchCompat switchModeratorPin;
    @BindView(R.id.shareLink)
    TextView shareLink;
    @BindView(R.id.createNewMeeting)
    TextView createNewMeeting;
    @BindView(R.id.togglePinValue)
    TextView toggleValue;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Shared "DB_KEYS" preferences, holding the token, username, base URL, UNIQUEPIN and SOURCEID
     * values this dialog reads and writes.
     */
    SharedPreferences sharedPreferences;
    /**
     * Created only when a request comes back unauthorized, so it is null until then.
     */
    LoginPresenter loginPresenter;
    HostMeetingPresenter hostMeetingPresenter;
    /**
     * Optional; when unset, the connect menu item falls back to calling HomeActivity.connect() on
     * the hosting activity.
     */
    private HostMeetingDialogListener hostMeetingDialogListener;
    ProgressDialog progressDialog;
    /**
     * Copy of the MainSingleton response taken in onResume.
     */
    HostMeetingResponse hostMeetingResponse;

    public interface HostMeetingDialogListener {
        void openWhiteboard();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_host_meeting, null);
        // Binding must run before any @BindView field is touched below, since the toolbar, switch
        // and text views are all null until then.
        ButterKnife.bind(this, view);
        progressDialog = new ProgressDialog(getContext(), R.style.DialogStyle);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        sharedPreferences = getContext().getSharedPreferences("DB_KEYS", Context.MODE_PRIVATE);
        // This one editor is captured by the switch and create-meeting listeners and reused for
        // every later write; each write is committed with apply().
        SharedPreferences.Editor editor = sharedPreferences.edit();
        hostMeetingPresenter = new HostMeetingPresenter(this);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(v -> {
            if (getActivity() != null) UtilUi.hideKeyboard(getActivity());
            dismiss();
        });
        toolbar.inflateMenu(R.menu.menu_connect);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.menu_name_connect) {
                if (hostMeetingDialogListener != null) {
                    hostMeetingDialogListener.openWhiteboard();
                } else {
                    // The fallback casts the activity to HomeActivity, so this path requires the
                    // dialog to be hosted by that activity.
                    hostMeetingDialogListener = () -> ((HomeActivity) getActivity()).connect();
                    hostMeetingDialogListener.openWhiteboard();
                }
                // The dialog closes after whichever listener ran has connected.
                dismiss();
            }
            return true;
        });
        // The switch and moderator-PIN row start from the choice saved for the last meeting,
        // defaulting to off.
        boolean isLastMeetingModeratorPinEnabled = sharedPreferences.getBoolean(Configuration.UNIQUEPIN, false);
        switchModeratorPin.setChecked(isLastMeetingModeratorPinEnabled);
        if (isLastMeetingModeratorPinEnabled) {
            toggleValue.setVisibility(View.VISIBLE);
        } else {
            toggleValue.setVisibility(View.GONE);
        }
        switchModeratorPin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtil.d("HostMeetingDF", "Host meeting - ModeratorPIN checked: " + isChecked);
                // Seconds since the epoch; for example 1700000000123 ms becomes 1700000000.
                Long currentTimestamp = System.currentTimeMillis() / 1000;
                // Without a current meeting response and its MItem1, the toggle is only logged:
                // nothing is saved and no request is sent.
                if (MainSingleton.getInstance().hostMeetingResponse != null
                        && MainSingleton.getInstance().hostMeetingResponse.getMItem1() != null) {
                    MItem1 mItem1 = MainSingleton.getInstance().hostMeetingResponse.getMItem1();
                    // The source id is read before MainSingleton.resetInstance(), so the new
                    // request keeps the current meeting's id after the singleton is cleared.
                    String uniqueID = mItem1.getSourceId();
                    editor.putString(Configuration.SOURCEID, uniqueID);
                    if (isChecked) {
                        editor.putBoolean(Configuration.UNIQUEPIN, true);
                        editor.apply();
                        MainSingleton.resetInstance();
                        // The fourth argument is the inverse of the switch: checked sends false,
                        // unchecked sends true, matching the create-meeting button.
                        hostMeetingPresenter.hostMeeting(sharedPreferences.getString(Configuration.TOKEN, null), getContext(), currentTimestamp, false, uniqueID);
                    } else {
                        editor.putBoolean(Configuration.UNIQUEPIN, false);
                        editor.apply();
                        MainSingleton.resetInstance();
                        hostMeetingPresenter.hostMeeting(sharedPreferences.getString(Configuration.TOKEN, null), getContext(), currentTimestamp, true, uniqueID);
                    }
                }
            }
        });
        shareLink.setOnClickListener(v -> {
            if (MainSingleton.getInstance().hostMeetingResponse != null && MainSingleton.getInstance().hostMeetingResponse.getMItem1() != null
                    && MainSingleton.getInstance().hostMeetingResponse.getMItem1().getSharedLink() != null) {
                String link = MainSingleton.getInstance().hostMeetingResponse.getMItem1().getSharedLink();
                String decodeLink = null;
                try {
                    // If decoding fails, decodeLink stays null and is passed on as null.
                    decodeLink = URLDecoder.decode(link, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    LogUtil.d("HostMeetingDF", "Error: " + e.toString());
                    e.printStackTrace();
                }
                // The sharable URL is passed as read, without decoding.
                String finalLinkUrl = MainSingleton.getInstance().hostMeetingResponse.getMItem1().getSharableUrl();
                LoginMeetingUtil.shareLink(getContext(), decodeLink, finalLinkUrl, MainSingleton.getInstance().hostMeetingResponse.getMItem1().getShortId(), MainSingleton.getInstance().hostMeetingResponse.getMItem1().getClientPin());
            } else {
                // Shown when there is no response, no MItem1 or no shared link.
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.share_link_error), Toast.LENGTH_LONG).show();
            }
        });
        createNewMeeting.setOnClickListener(v -> {
            // Each tap starts a new meeting under a fresh random source id, stored first so an
            // unauthorized retry reuses it.
            String uniqueID = UUID.randomUUID().toString();
            editor.putString(Configuration.SOURCEID, uniqueID);
            editor.apply();
            Long currentTimestamp = System.currentTimeMillis() / 1000;
            // UNIQUEPIN is not written here, so a retry after an unauthorized reply uses the flag
            // last saved by the switch.
            hostMeetingPresenter.hostMeeting(sharedPreferences.getString(Configuration.TOKEN, null), getContext(), currentTimestamp, !switchModeratorPin.isChecked(), uniqueID);
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The keyboard is hidden on every dismissal path, not only the close icon.
        super.onDismiss(dialog);
        if (getActivity() != null) UtilUi.hideKeyboard(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null)
            UtilUi.hideKeyboard(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stretches the dialog window to full screen each time it resumes.
        if (getDialog().getWindow() != null) {
            ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Re-enables create-new-meeting, which onHostMeeting greys out after a successful request.
        createNewMeeting.setEnabled(true);
        createNewMeeting.setTextColor(getResources().getColor(R.color.pencil_blue));
        // Nothing is filled in when no meeting response is held yet, leaving the layout's own
        // text.
        if (MainSingleton.getInstance().hostMeetingResponse != null) {
            hostMeetingResponse = MainSingleton.getInstance().hostMeetingResponse;
            setLayout(hostMeetingResponse);
        }
    }

    public void setHostMeetingDialogListener(HostMeetingDialogListener hostMeetingDialogListener) {
        this.hostMeetingDialogListener = hostMeetingDialogListener;
    }

    public void show(FragmentManager fragmentManager, Object o) {
    }

    @Override
    public void showProgressHost() {
    }

    @Override
    public void hideProgressHost() {
    }

    @Override
    public void onCallUnauthorized() {
        // Logs in again with the stored base URL, username and password; only onLoginOk is
        // handled, so other login results end the attempt without feedback.
        loginPresenter = new LoginPresenter(new LoginView() {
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
            public void onCallFailed(String error) {

            }

            @Override
            public void onLoginOk(TokenResponse tokenResponse, String password) {
                // Token info is saved before the retry, so the TOKEN read on the next line is the
                // new one.
                LoginMeetingUtil.saveLoginTokenInfo(HostMeetingDialogFragment.this.getContext(), tokenResponse, password, sharedPreferences);
                Long currentTimestamp = System.currentTimeMillis() / 1000;
                // The retry uses the saved UNIQUEPIN choice, inverted as above, and the source id
                // of the refused request, stored under SOURCEID.
                hostMeetingPresenter.hostMeeting(sharedPreferences.getString(Configuration.TOKEN, null), HostMeetingDialogFragment.this.getContext(), currentTimestamp,
                        !sharedPreferences.getBoolean(Configuration.UNIQUEPIN, false),
                        sharedPreferences.getString(Configuration.SOURCEID, null));
            }
        });
        loginPresenter.login(LoginMeetingUtil.getBaseUrl(sharedPreferences), sharedPreferences.getString(Configuration.USERNAME, null), LoginMeetingUtil.getPwd(getContext(), sharedPreferences), "password");
    }

    @Override
    public void onCallFailed(String error) {

    }

    @Override
    public void onHostMeeting(HostMeetingResponse hostMeetingResponse) {
        // Only acts while attached to a fragment manager; the response replaces the one in
        // MainSingleton, which the share button and onResume read.
        if (getFragmentManager() != null) {
            MainSingleton.getInstance().hostMeetingResponse = hostMeetingResponse;
            HostMeetingDialogFragment hostMeetingDialogFragment = new HostMeetingDialogFragment();
            hostMeetingDialogFragment.setHostMeetingDialogListener(() -> {
                hideProgressHost();
                ((HomeActivity) getActivity()).connect();
            });
            // Create-new-meeting stays disabled with the inactive colour until the next onResume.
            createNewMeeting.setEnabled(false);
            createNewMeeting.setTextColor(getResources().getColor(R.color.inactive));
            if (getFragmentManager() != null) {
                if (MainSingleton.getInstance().hostMeetingResponse != null) {
                    setLayout(MainSingleton.getInstance().hostMeetingResponse);
                }
            }
        }
    }

    @Override
    public void onGetLink(String link) {
    }

    /**
     * Requires a response with a non-null MItem1, since each getter is called on it directly; the
     * moderator PIN row shows only while the switch is checked.
     */
    private void setLayout(HostMeetingResponse hostMeetingResponse) {
        toggleValue.setText(hostMeetingResponse.getMItem1().getModeratorPin());
        toggleValue.setVisibility(switchModeratorPin.isChecked() ? View.VISIBLE : View.GONE);
        // The URL comes from the response in MainSingleton, not from the parameter; both callers
        // pass that same response.
        String url = MainSingleton.getInstance().hostMeetingResponse.getMItem1().getSharableUrl();
        urlValue.setText(url);
        idValue.setText(hostMeetingResponse.getMItem1().getShortId());
        pinValue.setText(hostMeetingResponse.getMItem1().getClientPin());
    }
}

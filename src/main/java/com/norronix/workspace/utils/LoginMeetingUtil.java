/*
 * Keeps the signed-in user's session in preferences and drives the login and host-meeting dialogs.
 * Token fields, login status, base URL, user name, nickname and the share-link flag go into a
 * caller-supplied SharedPreferences. Passwords go into a separate encrypted store keyed by user
 * name, which is created lazily on first password access and then shared by all callers through a
 * static field. Logging in shows a dialog whose success callback stores a fresh source id and then
 * either asks the presenter to host a meeting or opens the host-meeting dialog. shareLink builds
 * an invitation text for a system share sheet.
 */
package com.norronix.workspace.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import at.favre.lib.armadillo.Armadillo;
import at.favre.lib.armadillo.PBKDF2KeyStretcher;

import com.norronix.workspace.R;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.login.MainSingleton;
import com.norronix.workspace.login.model.TokenResponse;
import com.norronix.workspace.login.presenter.HostMeetingPresenter;
import com.norronix.workspace.ui.dialog.HostMeetingDialogFragment;
import com.norronix.workspace.ui.dialog.LoginDialogFragment;

import java.security.Security;
import java.util.UUID;

public class LoginMeetingUtil {
  //========================================================================================
  // COMMON SHARED PREFERENCES PARAMETERS
  //========================================================================================

  private static SharedPreferences encryptedPreferences;

  /**
   * The store's file name and the password its key is derived from are fixed constants, so values
   * written under them can be read back on a later start.
   */
  private static final String ENCRYPTED_PREFS_NAME = "H16V6XFdaS";
  private static final String ENCRYPTED_PASSWORD = "1COxVOpez7";

  private static void createEncryptedSharedPreferences(Context context) {
    // Only the first call builds the store; later calls reuse it, so the first caller's context
    // supplies the fingerprint.
    if (encryptedPreferences == null) {
      // The encryption key comes from the fixed password, stretched with PBKDF2 and combined with
      // a fingerprint taken from the context. The Bouncy Castle provider is requested by name.
      encryptedPreferences = Armadillo.create(context, ENCRYPTED_PREFS_NAME)
              .encryptionFingerprint(context)
              .password(ENCRYPTED_PASSWORD.toCharArray())
              .securityProvider(Security.getProvider(("BC")))
              .keyStretchingFunction(new PBKDF2KeyStretcher())
              .enableKitKatSupport(true)
              .build();
    }
  }

  private static void storeUserEncryptedPassword(Context context, final String userName, final String userPassword) {
    createEncryptedSharedPreferences(context);
    // commit writes synchronously, unlike the apply calls elsewhere, so the password is on disk
    // before the call returns.
    encryptedPreferences.edit().putString(userName, userPassword).commit();
  }

  private static String retrieveUserEncryptedPassword(Context context, final String userName){
    createEncryptedSharedPreferences(context);
    // Returns an empty string, not null, when no password is stored for the name.
    return encryptedPreferences.getString(userName, "");
  }

  public static void saveLoginTokenInfo(Context context, TokenResponse token, String userPass, SharedPreferences sharedPreferences) {
    // A null token leaves every stored value and the login status unchanged.
    if (token != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putString(Configuration.TOKEN, token.getAccessToken());
      editor.putString(Configuration.TOKEN_TYPE, token.getTokenType());
      editor.putString(Configuration.USERNAME, token.getUserName());
      // The password goes into the encrypted store under the token's user name, not into
      // sharedPreferences.
      storeUserEncryptedPassword(context, token.getUserName(), userPass);
      editor.putString(Configuration.USERNAME_ROLE, token.getRoles());
      editor.putString(Configuration.MEETING_SERVER_URL, token.getMeetingServerUrl());
      editor.putString(Configuration.ISSUED, token.getIssued());
      editor.putString(Configuration.EXPIRED, token.getExpires());
      editor.putString(Configuration.SUBSCRIPTION, token.getSubscription());
      editor.apply();
      // Login status is written in a second, separate edit after the token fields.
      saveLoginStatus(true, sharedPreferences);
    }
  }

  public static void logoutUser(SharedPreferences sharedPreferences) {
    // A null preferences object is ignored. Putting null for a string removes that key, so later
    // reads return their defaults.
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putString(Configuration.TOKEN, null);
      editor.putString(Configuration.TOKEN_TYPE, null);
      editor.putString(Configuration.USERNAME, null);
      editor.putString(Configuration.NICKNAME, null);
      editor.putString(Configuration.PASS_REFRESH, null);
      editor.putString(Configuration.USERNAME_ROLE, null);
      editor.putString(Configuration.MEETING_SERVER_URL, null);
      editor.putString(Configuration.ISSUED, null);
      editor.putString(Configuration.EXPIRED, null);
      editor.putString(Configuration.SUBSCRIPTION, null);
      editor.putBoolean(Configuration.NAME_FRAGMENT_SHOW, false);
      editor.apply();
      saveLoginStatus(false, sharedPreferences);
    }
  }

  public static void goToHostMeeting(FragmentManager fragmentManager) {
    HostMeetingDialogFragment fragment = new HostMeetingDialogFragment();
    if (fragmentManager != null) {
      // The dialog is created either way but is only shown when a fragment manager exists.
      fragment.show(fragmentManager, null);
    }
  }

  public static void login(HostMeetingPresenter hostMeetingPresenter, Context context, FragmentManager fragmentManager) {
    LoginDialogFragment loginDlg = new LoginDialogFragment();
    // The listener is attached before the dialog is shown.
    loginDlg.setLoginDialogListener(new LoginDialogFragment.LoginDialogListener() {
      @Override
      public void onLogin() {
        // This callback uses its own preferences file, named here, rather than one passed in by
        // the caller.
        SharedPreferences sharedPreferences = context.getSharedPreferences("DB_KEYS", Context.MODE_PRIVATE);
        // Each successful login gets a new random source id, which is stored and also passed to
        // the host request.
        String tmpSourceId = UUID.randomUUID().toString();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Configuration.SOURCEID, tmpSourceId);
        editor.apply();
        // Whole seconds since the epoch; for example, 5,500 ms becomes 5.
        Long tsLong = System.currentTimeMillis() / 1000L;
        // If the singleton's host-meeting response has no first item, a host request is sent with
        // the stored token. Otherwise the host-meeting dialog opens directly.
        if (MainSingleton.getInstance().hostMeetingResponse.getMItem1() == null) {
          hostMeetingPresenter.hostMeeting(
                  sharedPreferences.getString(Configuration.TOKEN, null),
                  context,
                  tsLong,
                  true,
                  tmpSourceId);
        }
        else {
          goToHostMeeting(fragmentManager);
        }
      }

      @Override
      public void onLoginFailed() {
        Toast.makeText(context, context.getResources().getString(R.string.error_login), Toast.LENGTH_LONG).show();
      }
    });
    if (fragmentManager != null) {
      loginDlg.show(fragmentManager, null);
    }
  }

  public static void shareLink(Context context, String meetingLink, String meetingSIPURI, String meetingId, String pinCode) {
    try {
      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      StringBuilder contentBody = new StringBuilder();
      // Body order is: title, subtitle, the three client download links, then the meeting's SIP
      // URI, id, PIN and join link, with each block separated by blank lines.
      contentBody.append(context.getResources().getString(R.string.title_to_share_mail) + "\n\n\n")
                 .append(context.getResources().getString(R.string.subtitle_to_share_mail) + "\n\n\n")
                 .append(context.getResources().getString(R.string.windows_to_share_mail) + " " + Configuration.WINDOWS_LINK + "\n")
                 .append(context.getResources().getString(R.string.ios_to_share_mail) + " " + Configuration.IOS_LINK +  "\n")
                 .append(context.getResources().getString(R.string.android_to_share_mail) + " " + Configuration.ANDROID_LINK +  "\n\n\n");
      contentBody.append(context.getResources().getString(R.string.link_to_share) + "\n\n");
      // Only the labels for the meeting URI, id and PIN are upper-cased. Their values are appended
      // unchanged, so a null value appears as "null".
      contentBody.append(context.getResources().getString(R.string.meeting_url_to_share).toUpperCase() + " " + meetingSIPURI +  "\n\n");
      contentBody.append(context.getResources().getString(R.string.meeting_id_to_share).toUpperCase() + " " + meetingId +  "\n\n")
          .append(context.getResources().getString(R.string.meeting_pin_to_share).toUpperCase() + " " + pinCode +  "\n\n")
          .append(context.getResources().getString(R.string.meeting_connect_to_share_mail) + " " + meetingLink +  "\n\n\n");
      sharingIntent.setType("text/plain");
      sharingIntent.putExtra(Intent.EXTRA_TEXT, contentBody.toString());
      // The chooser lets the user pick the sending app each time.
      context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.title_to_share)));
    }
    catch (Exception ex) {
      // Any failure while building or starting the share is printed and otherwise ignored.
      ex.printStackTrace();
    }
  }

  // Save login status
  public static void saveLoginStatus(Boolean succeeded, SharedPreferences sharedPreferences) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean(Configuration.LOGIN_STATUS, succeeded);
    editor.apply();
  }

  // Retrieve login status
  public static Boolean getLoginStatus(SharedPreferences sharedPreferences) {
    // Returns false when the status was never saved, as well as when it was saved as false.
    return sharedPreferences.getBoolean(Configuration.LOGIN_STATUS, false);
  }

  // Save the base url
  public static void saveBaseUrl(String baseUrl, SharedPreferences sharedPreferences) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(Configuration.BASE_URL, baseUrl);
    editor.apply();
  }

  // Retrieve the base url
  public static String getBaseUrl(SharedPreferences sharedPreferences) {
    return sharedPreferences.getString(Configuration.BASE_URL, null);
  }

  // Save the password
  public static void savePwd(Context context, String pwd, SharedPreferences sharedPreferences) {
    // The password is keyed by the currently stored user name, so saveUsername or
    // saveLoginTokenInfo must run first.
    storeUserEncryptedPassword(context, getUsername(sharedPreferences), pwd);
  }

  // Retrieve the password
  public static String getPwd(Context context, SharedPreferences sharedPreferences) {
    String userName = getUsername(sharedPreferences);
    // With no stored user name this returns null. A stored name with no password gives an empty
    // string.
    return userName == null ? null : retrieveUserEncryptedPassword(context, userName);
  }

  // Save user name
  public static void saveUsername(String username, SharedPreferences sharedPreferences) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(Configuration.USERNAME, username);
    editor.apply();
  }

  // Retrieve user name
  public static String getUsername(SharedPreferences sharedPreferences) {
    return sharedPreferences.getString(Configuration.USERNAME, null);
  }

  // Save nickname
  public static void saveNickname(String nickname, SharedPreferences sharedPreferences) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(Configuration.NICKNAME, nickname);
    editor.apply();
  }

  // Retrieve nickname
  public static String getNickname(SharedPreferences sharedPreferences) {
    return sharedPreferences.getString(Configuration.NICKNAME, null);
  }

  public static void saveShowShareLink(boolean show,SharedPreferences sharedPreferences) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean(Configuration.SHOW_SHARE_LINK, show);
    editor.apply();
  }
  public static Boolean getShowShareLink(SharedPreferences sharedPreferences) {
    return sharedPreferences.getBoolean(Configuration.SHOW_SHARE_LINK, false);
  }
}

/*
 * Sets up the ultrasonic pairing SDK client, stores whether pairing is enabled, and packs meeting
 * details into a short pairing message.
 */
package com.norronix.workspace.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.norronix.workspace.config.Configuration;

import io.chirp.connect.ChirpConnect;

public class UltrasonicPairingUtil {
  private static String KEY = Configuration.ULTRASONIC_PAIRING_KEY;
  private static String SECRET = Configuration.ULTRASONIC_PAIRING_SECRET;
  private static String CONFIG = Configuration.ULTRASONIC_PAIRING_CONFIG;

  public static ChirpConnect getChirpConnect(Context context) {
    // A new client is created on each call, using the key, secret and config from Configuration.
    ChirpConnect chirpConnect = new ChirpConnect(context, KEY, SECRET);
    chirpConnect.setConfig(CONFIG);
    return chirpConnect;
  }

  public static void setUltrasonicPairing(SharedPreferences sharedPreferences, boolean enabled) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean(Configuration.ULTRASONIC_PAIRING_STATUS, enabled);
    editor.apply();
  }

  public static Boolean getUltrasonicPairing(SharedPreferences sharedPreferences) {
    // Pairing counts as off until it has been enabled.
    return sharedPreferences.getBoolean(Configuration.ULTRASONIC_PAIRING_STATUS, false);
  }

  public static String getUltrasonicShareMessage(String sipURI, String meetingId, String pinCode) {
    String newMeetingId = meetingId.replace("-", "");
    String newSipUri = sipURI;

    if (sipURI.startsWith("https://")) {
      newSipUri = "s" + sipURI.substring("https://".length());
    }
    else if (sipURI.startsWith("http://")) {
      newSipUri = "h" + sipURI.substring("http://".length());
    }
    return newMeetingId + pinCode + newSipUri;
  }

  public static void showError(Context context, View view, String snackBarMessage, String snackBarAction) {
    Snackbar snackbar = Snackbar
        .make(view, snackBarMessage, Snackbar.LENGTH_LONG)
        .setAction(snackBarAction, v -> {
          Snackbar.make(v, "Message is restored!", Snackbar.LENGTH_SHORT).show();
        });
    snackbar.show();
  }
}

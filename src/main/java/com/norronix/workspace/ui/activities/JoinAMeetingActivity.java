/*
 * Lets the user join a meeting by four routes: an incoming view intent with an rms link, a scanned
 * QR code, an ultrasonic audio payload heard through the microphone, or a hand-off to the manual
 * setup screen. The first three routes each reduce to a server URL, meeting ID and PIN passed to
 * ConnectionManager.processUrl, with an OnConnectionEvent callback that drives the progress dialog
 * and either opens the whiteboard or reports the error. The shared ChirpConnect instance is
 * created when pairing starts, stopped in onPause, restarted in onResume through
 * startStopSdkBtnPressed, and stopped and closed on back or destroy. ButterKnife binds the views
 * in onCreate, so the bound fields are usable only after that call.
 */
package com.norronix.workspace.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.norronix.workspace.R;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.core.OnConnectionEvent;
import com.norronix.workspace.utils.LogUtil;
import com.norronix.workspace.utils.LoginMeetingUtil;
import com.norronix.workspace.utils.UltrasonicPairingUtil;

import io.chirp.connect.ChirpConnect;
import io.chirp.connect.interfaces.ConnectEventListener;
import io.chirp.connect.models.ChirpConnectState;

import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JoinAMeetingActivity extends BaseActivity {
    private static final String TAG = "JoinAMeetingActivity";

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.container)
    ConstraintLayout constraintLayout;

    private static final int REQUEST_CODE_QR = 100;
    /**
     * The two permission request codes differ so onRequestPermissionsResult can tell the camera
     * request from the microphone request.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 101;

    /**
     * Built in onCreate; it is shown and hidden only through the runOnUiThread helpers at the end
     * of the class, so connection callbacks can toggle it from any thread.
     */
    ProgressDialog progressDialog;

    /**
     * The "DB_KEYS" store holds the ultrasonic pairing switch read in onCreate and the username
     * that connect passes to the server.
     */
    SharedPreferences sharedPreferences;
    private static final int RESULT_REQUEST_RECORD_AUDIO = 1;
    /**
     * Null until connectUltrasonicPairing or an audio permission grant creates it; only
     * onBackPressed sets it back to null.
     */
    ChirpConnect chirpConnect;

    String KEY = Configuration.ULTRASONIC_PAIRING_KEY;
    String SECRET = Configuration.ULTRASONIC_PAIRING_SECRET;
    String CONFIG = Configuration.ULTRASONIC_PAIRING_CONFIG;
    /**
     * Set when the SDK is started after a permission grant or stopped by onPause, so onResume
     * knows to start it again; cleared when a payload arrives or when close succeeds in onDestroy.
     */
    Boolean startStopSdkBtnPressed = false;

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when the existing instance receives a new intent; after handling it, the stored
        // intent is replaced with an empty one so getIntent() cannot hand the same link back
        // later.
        super.onNewIntent(intent);

        LogUtil.d(TAG, "onNewIntent");
        manageJoinMeetingIntent(intent);
        setIntent(new Intent());
    }

    private void manageJoinMeetingIntent(Intent intent) {
        LogUtil.d(TAG, "Managing new intent");
        // Only ACTION_VIEW intents that carry data pass; the action check ignores case, and any
        // other intent is dropped silently.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())
                && intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)
                && intent.getData() != null) {
            Uri uri = Uri.parse(intent.getData().toString());
            LogUtil.d(TAG, "RETRIEVED URI: " + uri.toString());
            // Only the rms scheme is handled. The link must carry ServerUrl, MeetingId and PIN
            // (parameter names match case exactly); if all three are present, connect runs with
            // hide set to true, otherwise a long toast reports the bad link.
            if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("rms")) {
                LogUtil.d(TAG, "RMS URI");
                String serverUrl = uri.getQueryParameter("ServerUrl");
                String meetingId = uri.getQueryParameter("MeetingId");
                String pin = uri.getQueryParameter("PIN");
                LogUtil.d(TAG, "LINK RMS SERVER URL: " + serverUrl);
                LogUtil.d(TAG, "LINK RMS SERVER MEETING ID: " + meetingId);
                LogUtil.d(TAG, "LINK RMS SERVER PIN: " + pin);
                if (serverUrl != null && meetingId != null && pin != null) {
                    connect(serverUrl, meetingId, pin, true);
                } else {
                    Toast.makeText(
                            getContext(),
                            getResources().getString(R.string.connect_share_link_error),
                            Toast.LENGTH_LONG).show();

                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_a_meeting);
        ButterKnife.bind(this);

        progressDialog = new ProgressDialog(this, R.style.DialogStyle);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);

        // Must be loaded before manageJoinMeetingIntent runs, because connect reads the username
        // from these preferences.
        sharedPreferences = getContext().getSharedPreferences("DB_KEYS", MODE_PRIVATE);

        Intent intent = getIntent();

        // The launch intent is handled once and then cleared, matching what onNewIntent does for
        // later intents.
        manageJoinMeetingIntent(intent);
        setIntent(new Intent());

        //CONTROLLO: se ultrasonic pairing è nelle impostazioni attivo o meno
        if (UltrasonicPairingUtil.getUltrasonicPairing(sharedPreferences) == true) {
            connectUltrasonicPairing(KEY, SECRET, CONFIG);
        } else {
            Toast.makeText(
                    JoinAMeetingActivity.this,
                    "Ultrasonic Pairing disattivo",
                    Toast.LENGTH_SHORT).show();
        }

        // The up arrow is routed through onSupportNavigateUp to onBackPressed, so it behaves
        // exactly like the back key.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (getContext() != null) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume rechecks the microphone permission. If it is missing, it is requested and
        // the result handler starts listening; if it is granted, the SDK restarts only when
        // onPause had stopped it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RESULT_REQUEST_RECORD_AUDIO);
        } else if (startStopSdkBtnPressed) {
            chirpConnect.start();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Marking the flag before stopping tells the next onResume to restart listening.
        if (chirpConnect != null) {
            startStopSdkBtnPressed = true;
            chirpConnect.stop();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back and up fully release the SDK and null the field, then go to HomeActivity and finish
        // this screen instead of returning to the previous back-stack entry.
        if (chirpConnect != null) {
            chirpConnect.stop();
            chirpConnect.close();
            chirpConnect = null;
        }

        gotoHome();
    }

    private void gotoHome() {
        Intent intent = new Intent(JoinAMeetingActivity.this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    private void gotoNewHome() {
        // Starts NewHomeActivity as the root of a fresh task, clearing every activity already in
        // the current task.
        Intent i = new Intent(JoinAMeetingActivity.this, NewHomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    @OnClick(R.id.buttonScanQrCode)
    protected void scanQrCode() {
        openScanCode();
    }

    @OnClick(R.id.buttonManualSetup)
    protected void manualSetup() {
        // The manual setup screen replaces this one, because finish() removes it from the back
        // stack.
        startActivity(new Intent(JoinAMeetingActivity.this, ManualSetupActivity.class));
        finish();
    }

    @OnClick(R.id.buttonUltrasonicPairing)
    protected void ultrasonicPairing() {
        // Builds a new ChirpConnect on each press, whatever the stored pairing switch says.
        connectUltrasonicPairing(KEY, SECRET, CONFIG);
    }

    private void openScanCode() {
        // Without the camera permission, this only sends the request; a grant in
        // onRequestPermissionsResult calls back into this method, so scanning then begins. The
        // ZXing scan is limited to QR codes, uses camera 0 and is silent, and its result comes
        // back in onActivityResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSIONS_REQUEST_CAMERA);
        } else {
            IntentIntegrator integrator = new IntentIntegrator(JoinAMeetingActivity.this);
            integrator.setCameraId(0);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);

            integrator.setBeepEnabled(false);

            integrator.initiateScan();

            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case RESULT_REQUEST_RECORD_AUDIO:
                // Listening starts only if the grant succeeded and the stored pairing switch is
                // on; an existing instance is reused, otherwise one is created from the key and
                // secret.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && UltrasonicPairingUtil.getUltrasonicPairing(sharedPreferences)) {
                    startStopSdkBtnPressed = true;
                    if (chirpConnect == null)
                        chirpConnect = new ChirpConnect(this, KEY, SECRET);
                    chirpConnect.start();
                }
                break;
            case PERMISSIONS_REQUEST_CAMERA:
                // A denied camera permission does nothing further; the user must press scan again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openScanCode();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that do not come from the scanner, so those
        // are ignored; null contents means the user cancelled the scan.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
                LogUtil.d("JoinQR", "User cancelled");
            } else {
                String resultQR = result.getContents();
                LogUtil.d("JoinQR", "Contents: " + resultQR);

                processCode(resultQR);
            }
        }
    }

    /**
     * Accepts only contents starting with "http", so https also passes; anything else shows the
     * retry dialog. MEETINGID and PIN are read from upper-case query names, unlike the rms link,
     * and the username falls back to "AndroidClient" when KEY_001 is unset.
     */
    private void processCode(String resultQR) {
        LogUtil.d("processCode() QR = " + resultQR);

        if (resultQR.startsWith("http")) {
            try {
                Uri uri = Uri.parse(resultQR);
                String meetingID = uri.getQueryParameter("MEETINGID");
                String pin = uri.getQueryParameter("PIN");

                String userName = getContext()
                        .getSharedPreferences("DB_KEYS", MODE_PRIVATE)
                        .getString("KEY_001", "AndroidClient");

                //ESEGUO LA CONNESSIONE
                LoginMeetingUtil.saveShowShareLink(false, sharedPreferences);

                // The five-argument java.net.URI constructor rebuilds the address from scheme,
                // authority, path and fragment with a null query, so the server gets the base URL
                // with the meeting ID and PIN stripped out and passed separately.
                ConnectionManager.processUrl(this, new URI(
                        uri.getScheme(),
                        uri.getAuthority(),
                        uri.getPath(),
                        null, // Ignore the query part of the input url
                        uri.getFragment()).toString(
                ), meetingID, pin, userName, new OnConnectionEvent() {
                    @Override
                    public void showProgress() {
                        showProgressDialog();
                    }

                    @Override
                    public void hideProgress() {
                        hideProgressDialog();
                    }

                    @Override
                    public void openWhiteboard() {
                        // The dialog is hidden before the whiteboard opens so it does not stay
                        // over the next screen.
                        hideProgressDialog();
                        JoinAMeetingActivity.this.openWhiteboard();
                    }

                    @Override
                    public void showError(Throwable error) {
                        hideProgressDialog();
                        JoinAMeetingActivity.this.showError(error);
                    }
                });

            } catch (Exception e) {
                // Any failure while parsing or building the URI, such as a URISyntaxException,
                // ends in the same retry dialog as an unsupported code.
                showErrorQrCode();
                e.printStackTrace();
                LogUtil.d(TAG, "Exception: " + e.getMessage());
            }
        } else {
            showErrorQrCode();
        }
    }

    private void showErrorQrCode() {
        // "Try again" reruns scanQrCode, including its permission check; cancel only dismisses the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialogCustom));
        builder.setMessage(R.string.error_qr_code);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.try_again, (dialog, which) -> scanQrCode());
        builder.show();
    }

    /**
     * Replaces chirpConnect with a new instance each call, then applies the config and listener
     * before start(), so the listener is in place before any audio is processed. The parameters
     * shadow the fields of the same names. A received payload flows to
     * connectFromUltrasonicPairing.
     */
    public void connectUltrasonicPairing(String KEY, String SECRET, String CONFIG) {
        chirpConnect = new ChirpConnect(this, KEY, SECRET);

        chirpConnect.setConfig(CONFIG);

        chirpConnect.setListener(new ConnectEventListener() {
            @Override
            public void onSent(@NotNull byte[] payload, int channel) {
                // Sent and sending payloads are only logged; bytes are decoded with the platform
                // default charset.
                String p = "null";
                if (payload != null) {
                    p = new String(payload);
                }
                updateLastPayload(p);
                Log.v("connectdemoapp", "ConnectCallback: onSent: " + p + " on channel: " + channel);
            }

            @Override
            public void onSending(@NotNull byte[] payload, int channel) {
                String p = "null";
                if (payload != null) {
                    p = new String(payload);
                }
                Log.v("connectdemoapp", "ConnectCallback: onSending: " + p + " on channel: " + channel);
                updateLastPayload(p);
            }

            @Override
            public void onReceived(@Nullable byte[] data, int channel) {
                String dataReceivedPairing = null;
                Log.d("TAG", "DATA FROM PAIRING: " + dataReceivedPairing);

                // A non-null payload is decoded and parsed into meeting details; listening then
                // stops and the flag is cleared so onResume will not restart it. A null payload
                // shows an error on the layout.
                if (data != null) {
                    dataReceivedPairing = new String(data);
                    connectFromUltrasonicPairing(dataReceivedPairing);

                    //STOP PAIRING
                    chirpConnect.stop();
                    startStopSdkBtnPressed = false;
                } else {
                    UltrasonicPairingUtil.showError(
                            JoinAMeetingActivity.this,
                            constraintLayout,
                            "No data from server",
                            "OK");
                }
            }

            @Override
            public void onReceiving(int channel) {
                Log.v("connectdemoapp", "ConnectCallback: onReceiving on channel: " + channel);
            }

            @Override
            public void onStateChanged(int oldState, int newState) {
                // The numeric state is mapped through fromByte to a named state and logged with a
                // label; unmatched states are logged through their string form.
                ChirpConnectState state = ChirpConnectState.Companion.fromByte(newState);
                Log.v("connectdemoapp", "ConnectCallback: onStateChanged " + oldState + " -> " + newState);
                if (state == ChirpConnectState.CHIRP_CONNECT_STATE_NOT_CREATED) {
                    updateStatus("NotCreated");
                } else if (state == ChirpConnectState.CHIRP_CONNECT_STATE_STOPPED) {
                    updateStatus("Stopped");
                } else if (state == ChirpConnectState.CHIRP_CONNECT_STATE_PAUSED) {
                    updateStatus("Paused");
                } else if (state == ChirpConnectState.CHIRP_CONNECT_STATE_RUNNING) {
                    updateStatus("Running");
                } else if (state == ChirpConnectState.CHIRP_CONNECT_STATE_SENDING) {
                    updateStatus("Sending");
                } else if (state == ChirpConnectState.CHIRP_CONNECT_STATE_RECEIVING) {
                    updateStatus("Receiving");
                } else {
                    updateStatus("" + state);
                }
            }

            @Override
            public void onSystemVolumeChanged(float oldVolume, float newVolume) {

            }
        });

        chirpConnect.start();
    }

    public void updateStatus(final String newStatus) {
        // Posts the log to the UI thread, so it runs on the main thread whichever thread the SDK
        // callback comes from; updateLastPayload does the same.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("RUN 1", newStatus);
            }
        });
    }

    public void updateLastPayload(final String newPayload) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d("RUN 2", newPayload);
            }
        });
    }


    public void connectFromUltrasonicPairing(String dataReceivedPairing) {
        // Payload layout: at least 14 characters. Characters 0–8 form the meeting ID in three
        // dash-separated groups, 9–12 form the PIN, 13 is a tag, and the rest is appended to a
        // prefix. Example: "1234567894321sX" gives meeting 123-456-789, PIN 4321, tag "s", and
        // ULTRASONIC_PAIRING_HTTPS + "X". Tag "h" picks ULTRASONIC_PAIRING_HTTP; tags match
        // ignoring case. Any other tag shows "Url problem". A payload of exactly 14 characters
        // appends nothing, and a shorter one is only logged.
        if (dataReceivedPairing != null && dataReceivedPairing.length() >= 14) {
            String meetingIdPairing = dataReceivedPairing.substring(0, 3) + "-" +
                    dataReceivedPairing.substring(3, 6) + "-" +
                    dataReceivedPairing.substring(6, 9);
            String pinPairing = dataReceivedPairing.substring(9, 13);

            LogUtil.d("PAIRING: ", "MEETINGID: " + meetingIdPairing);
            LogUtil.d("PAIRING: ", "PIN: " + pinPairing);
            LogUtil.d("PAIRING: ", "TAG: " + dataReceivedPairing.substring(13, 14));

            if (dataReceivedPairing.substring(13, 14).equalsIgnoreCase("s")) {
                String linkPairing = Configuration.ULTRASONIC_PAIRING_HTTPS + dataReceivedPairing.substring(14);
                connect(linkPairing, meetingIdPairing, pinPairing);
            } else if (dataReceivedPairing.substring(13, 14).equalsIgnoreCase("h")) {
                String linkPairing = Configuration.ULTRASONIC_PAIRING_HTTP + dataReceivedPairing.substring(14);
                connect(linkPairing, meetingIdPairing, pinPairing);
            } else {
                UltrasonicPairingUtil.showError(this, constraintLayout, "Url problem", "OK");
            }
        } else {
            LogUtil.d("PAIRING", "ERRORE dati");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Close failures are caught and printed so destruction still completes; the flag is reset
        // only when close succeeds.
        if (chirpConnect!=null) {
            chirpConnect.stop();

            try {
                chirpConnect.close();
                startStopSdkBtnPressed = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void connect(String url, String meetingID, String pin) {
        // Used by the pairing route, with hide set to false; the link route calls the
        // four-argument form with true.
        connect(url, meetingID, pin, false);
    }

    private void connect(String url, String meetingID, String pin, boolean hide) {
        // The username comes from Configuration.USERNAME in preferences, or else from the device
        // name in global settings. The hide flag is passed straight to ConnectionManager.
        ConnectionManager.processUrl(this, hide, url, meetingID, pin, sharedPreferences.getString(Configuration.USERNAME, Settings.Global.getString(getContentResolver(), Settings.Global.DEVICE_NAME)),

                new OnConnectionEvent() {
                    @Override
                    public void showProgress() {
                        showProgressDialog();
                    }

                    @Override
                    public void hideProgress() {
                        hideProgressDialog();
                    }

                    @Override
                    public void openWhiteboard() {
                        hideProgressDialog();

                        // Listening is stopped and closed before the whiteboard opens, so the
                        // microphone is released once a meeting is joined.
                        if (chirpConnect!=null) {
                            chirpConnect.stop();
                            chirpConnect.close();
                        }

                        JoinAMeetingActivity.this.openWhiteboard();
                    }

                    @Override
                    public void showError(Throwable error) {
                        hideProgressDialog();
                        // The error is reported twice, through the base activity's showError and
                        // as a message on the container layout built from error.toString().
                        JoinAMeetingActivity.this.showError(error);
                        UltrasonicPairingUtil.showError(
                                JoinAMeetingActivity.this,
                                constraintLayout,
                                error.toString(),
                                "OK");
                    }
                });
    }

    private void showProgressDialog() {
        // Posted to the UI thread because connection callbacks may arrive on another thread; the
        // isShowing check turns a repeated show into a no-op.
        runOnUiThread(() -> {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        });
    }

    private void hideProgressDialog() {
        // The isShowing check makes extra hide calls harmless, for example openWhiteboard after
        // hideProgress.
        runOnUiThread(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        });
    }
}

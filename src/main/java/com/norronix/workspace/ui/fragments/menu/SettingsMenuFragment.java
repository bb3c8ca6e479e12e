/*
 * Lets the user edit name and email, toggle ultrasonic pairing, and connect, disconnect or
 * calibrate a pen through the PenManager singleton. onResume registers this fragment as the pen
 * event listener, refreshes the connection panel and fills the fields from "DB_KEYS". onPause
 * unregisters it and writes back non-empty fields. Connecting goes in order: a Bluetooth check,
 * then the coarse location permission, then scanBt. scanBt shows cached devices from DataStore or
 * scans and caches the results; choosing a device connects it and refreshes the panel. Pen info
 * events and connection results also call updatePanel.
 */
package com.norronix.workspace.ui.fragments.menu;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.reflect.TypeToken;
import com.norronix.workspace.BuildConfig;
import com.norronix.workspace.R;
import com.norronix.workspace.core.DataStore;
import com.norronix.workspace.device.EventDeviceConnection;
import com.norronix.workspace.device.EventPen;
import com.norronix.workspace.device.PenDevice;
import com.norronix.workspace.device.PenManager;
import com.norronix.workspace.ui.activities.PenCalibrationActivity;
import com.norronix.workspace.ui.dialog.DialogListDevices;
import com.norronix.workspace.ui.fragments.BaseFragment;
import com.norronix.workspace.ui.widgets.MaterialTextInputLayout;
import com.norronix.workspace.utils.UltrasonicPairingUtil;
import com.norronix.workspace.utils.UtilUi;

import java.util.List;
import java.util.Locale;

public class SettingsMenuFragment extends BaseFragment implements EventPen {

    /**
     * Request code sent with the system prompt that asks to enable Bluetooth.
     */
    private static final int BT_ENABLE_REQUEST_CODE = 101;

    @BindView(R.id.textInputLayoutName)
    MaterialTextInputLayout textInputLayoutName;
    @BindView(R.id.textInputLayoutEmail)
    MaterialTextInputLayout textInputLayoutEmail;
    @BindView(R.id.editName)
    EditText editName;
    @BindView(R.id.editEmail)
    EditText editEmail;

    @BindView(R.id.versionTv)
    TextView versionTv;

    @BindView(R.id.panelSettingConnect)
    View panelSettingConnect;

    @BindView(R.id.panelSettingConnected)
    View panelSettingConnected;

    @BindView(R.id.textBaseBattery)
    TextView textBaseBattery;
    @BindView(R.id.textPenBattery)
    TextView textPenBattery;

    @BindView(R.id.buttonDisconnectMagicPen)
    TextView buttonDisconnectMagicPen;
    @BindView(R.id.buttonCalibrateMagicPen)
    TextView buttonCalibrateMagicPen;

    @BindView(R.id.switchUltrasonicPairing)
    SwitchCompat switchPairing;

    /**
     * The same "DB_KEYS" file; it is opened in onCreateView and used by the pairing switch and
     * onPause.
     */
    SharedPreferences sharedPreferences;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_settings_menu, null);
        ButterKnife.bind(this, view);

        //custom Edit text dei nomi
        UtilUi.customSwitchMaterial(editName, textInputLayoutName);
        UtilUi.customSwitchMaterial(editEmail, textInputLayoutEmail);

        versionTv.setText(String.format("%s %s", getResources().getString(R.string.version), "1.0.96"));

        sharedPreferences = getContext().getSharedPreferences("DB_KEYS", Context.MODE_PRIVATE);


        showToolbar();
        if (BuildConfig.home_show_nav_bar) {
            setToolbarDrawerIndicator();
        } else {
            setToolbarBackIndicator();
        }

        //find datastore preference status
        boolean ultrasonicPairingEnabled = UltrasonicPairingUtil.getUltrasonicPairing(sharedPreferences);

        //inizializza stato switch pairing
        switchPairing.setChecked(ultrasonicPairingEnabled);
        // Each toggle stores the new state right away and shows a toast with the raw boolean.
        switchPairing.setOnCheckedChangeListener((buttonView, isChecked) -> {
            UltrasonicPairingUtil.setUltrasonicPairing(sharedPreferences, isChecked);
            Toast.makeText(getContext(), "STATO: " + String.valueOf(isChecked), Toast.LENGTH_LONG).show();
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            UtilUi.hideKeyboard(getActivity());
        }

        // Unregistering stops pen callbacks from reaching a paused fragment; onResume registers it
        // again.
        PenManager.getInstance().setEventPenListener(null);

        //save on data store name & email
        if (getContext() != null) {
            // Empty fields are skipped, so clearing a field keeps the earlier stored value, and
            // onResume shows it again.
            if (editName.getText().toString().length() != 0) {
                this.sharedPreferences.edit().putString("KEY_001", editName.getText().toString()).apply();
            }
            if (editEmail.getText().toString().length() != 0) {
                this.sharedPreferences.edit().putString("KEY_004", editEmail.getText().toString()).apply();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PenManager.getInstance().setEventPenListener(this);
        PenManager.getInstance().listen();

        updatePanel();

        //legge nome & email dal data store e li mette nei campi edittext
        if (getContext() != null) {
            // When nothing is stored yet, the fields fall back to fixed default name and email
            // strings.
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("DB_KEYS", Context.MODE_PRIVATE);
            editName.setText(sharedPreferences.getString("KEY_001", "AndroidClient"));
            editEmail.setText(sharedPreferences.getString("KEY_004", "AndroidClient@mail.example"));
        }
    }

    @OnClick(R.id.buttonConnectMagicPen)
    protected void buttonConnectMagicTools() {
        connectMagicPen();

    }

    @OnClick(R.id.buttonDisconnectMagicPen)
    protected void buttonDisconnectMagicPen() {
        disconnectMagicPen();
    }

    @OnClick(R.id.buttonCalibrateMagicPen)
    protected void buttonCalibrateMagicPen() {
        calibrateMagicPen();
    }


    private void updatePanel() {
        // Does nothing once the fragment is detached, so late pen callbacks are harmless. Battery
        // floats are truncated to int, so 10.9 becomes 10, and any value of 10 or less gets the
        // alert icon.
        if (getActivity() != null && getContext() != null) {
            //get level battery
            if (PenManager.getInstance().isConnected()) {
                int penBattery = (int) PenManager.getInstance().getLastPenBattery();
                textPenBattery.setText(String.format(Locale.getDefault(), "%s: %d%%", getString(R.string.pen_battery), penBattery));
                textPenBattery.setCompoundDrawablesWithIntrinsicBounds(penBattery <= 10 ? R.drawable.ic_battery_alert : R.drawable.ic_battery_full, 0, 0, 0);

                int baseBattery = (int) PenManager.getInstance().getLastStationBattery();
                textBaseBattery.setText(String.format(Locale.getDefault(), "%s: %d%%", getString(R.string.base_battery), baseBattery));
                textBaseBattery.setCompoundDrawablesWithIntrinsicBounds(baseBattery <= 10 ? R.drawable.ic_battery_alert : R.drawable.ic_battery_full, 0, 0, 0);

                // device type 2 is the magic pen
                boolean isMagicPen = PenManager.getInstance().getPenDeviceConnected().getType() == 2;
                // Button labels follow the connected device type, so the same panel serves both
                // kinds of device.
                buttonDisconnectMagicPen.setText(isMagicPen ? R.string.disconnect_magicpen : R.string.disconnect_magicmarker);
                buttonCalibrateMagicPen.setText(isMagicPen ? R.string.calibrate_magicpen : R.string.calibrate_magicmarker);

                panelSettingConnect.setVisibility(View.GONE);
                panelSettingConnected.setVisibility(View.VISIBLE);

            } else {
                panelSettingConnect.setVisibility(View.VISIBLE);
                panelSettingConnected.setVisibility(View.GONE);
            }
        }
    }


    private void disconnectMagicPen() {
        showProgress();
        // Progress is hidden and the panel refreshed only when the disconnect callback fires,
        // which may come after the fragment has left its activity.
        PenManager.getInstance().disconnect(() -> {
            hideProgress();
            if (getContext() != null) {
                Snackbar.make(editName, getString(R.string.disconnected), Snackbar.LENGTH_SHORT).show();
            }
            updatePanel();
        });
    }

    private void calibrateMagicPen() {
        startActivity(new Intent(getActivity(), PenCalibrationActivity.class));
    }


    private static final int PERMISSIONS_REQUEST_BT = 102;

    private void connectMagicPen() {
        // With Bluetooth off, the system prompt opens and the connection stops; the user has to
        // tap connect again. With no location permission, the request result comes back through
        // onRequestPermissionsResult.
        if (!PenManager.getInstance().isBluetoothEnabled()) {
            gotoBluetoothEnable();
        } else if (getContext() != null && getActivity() != null) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_BT);
            } else {
                scanBt(false);
            }
        }
    }

    private void gotoBluetoothEnable() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, BT_ENABLE_REQUEST_CODE);
    }

    /**
     * forceScan is true only from the rescan paths, which skip the cache. Each non-empty scan
     * replaces the list stored under "KEY_DS_001", and an empty scan leaves it untouched.
     */
    private void scanBt(boolean forceScan) {
        //find some devices saved
        List<PenDevice> oldDevices = DataStore.load(getContext(), "KEY_DS_001", new TypeToken<List<PenDevice>>() {
        }.getType());

        if (forceScan || oldDevices == null || oldDevices.size() == 0) {
            Snackbar.make(editName, getString(R.string.scanning), Snackbar.LENGTH_SHORT).show();
            showProgress();
            PenManager.getInstance().startSearching(devices -> {
                hideProgress();
                // A null or empty result counts as no devices found and offers a retry.
                if (devices == null || devices.size() == 0) {
                    askRetryScan();
                } else {
                    //save devices on store
                    DataStore.save(getContext(), "KEY_DS_001", devices);
                    showDialogListDevices(devices);
                }
            });
        } else {
            showDialogListDevices(oldDevices);
        }
    }


    /**
     * The positive button starts a forced scan; cancel just closes the dialog.
     */
    private void askRetryScan() {
        //create an alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
        builder.setTitle(R.string.no_devices_found);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.rescan, (dialog, which) -> scanBt(true));
        builder.show();
    }

    private void showDialogListDevices(List<PenDevice> devices) {
        new DialogListDevices().show(getContext(), devices, new DialogListDevices.EventDialogListDevices() {
            @Override
            public void onRescan() {
                scanBt(true);
            }

            @Override
            public void onSelectedDevice(PenDevice selectedDevice) {
                showProgress();
                Snackbar.make(editName, getString(R.string.connecting), Snackbar.LENGTH_SHORT).show();
                // Registers this fragment for pen events before connecting, so battery reports
                // after the connection reach updatePanel.
                PenManager.getInstance().setEventPenListener(SettingsMenuFragment.this);
                PenManager.getInstance().connect(selectedDevice, new EventDeviceConnection() {
                    @Override
                    public void onConnected() {
                        hideProgress();
                        updatePanel();
                        // PenManager is initialized only after a successful connection, not on
                        // error.
                        PenManager.getInstance().initialize(getContext());
                        Snackbar.make(editName, getString(R.string.connected), Snackbar.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onError() {
                        hideProgress();
                        updatePanel();
                        Snackbar.make(editName, getString(R.string.disconnected), Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the Bluetooth permission code is handled. Once it is granted, connectMagicPen runs
        // again: it rechecks Bluetooth and this time passes the permission check into scanBt.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_BT:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    connectMagicPen();
                }
                break;
        }
    }


    /**
     * Pen drawing events are ignored on this screen.
     */
    @Override
    public void onPenDraw(int penEventType, float xPosition, float yPosition, float xRealPosition, float yRealPosition) {
    }

    @Override
    public void onPenInfo(float penBattery, float basePenBattery) {
        // Refreshes the panel from PenManager's last stored values rather than from the arguments
        // passed in.
        updatePanel();
    }
}

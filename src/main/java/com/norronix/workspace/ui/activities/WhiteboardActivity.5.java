package com.norronix.workspace.ui.activities;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.norronix.workspace.BuildConfig;
import com.norronix.workspace.R;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.core.DataStore;
import com.norronix.workspace.core.WhiteboardManager;
import com.norronix.workspace.device.EventDeviceDisconnect;
import com.norronix.workspace.device.EventPen;
import com.norronix.workspace.device.EventSearch;
import com.norronix.workspace.device.PenDevice;
import com.norronix.workspace.device.PenManager;
import com.norronix.workspace.network.CommunicationsCenter;
import com.norronix.workspace.network.EventGetData;
import com.norronix.workspace.network.EventResult;
import com.norronix.workspace.network.services.model.UserBean;
import com.norronix.workspace.ui.adapters.ColorSpinnerAdapter;
import com.norronix.workspace.ui.adapters.PagesAdapter;
import com.norronix.workspace.ui.factory.elements.ElementLayout;
import com.norronix.workspace.ui.factory.elements.ElementType;
import com.norronix.workspace.ui.webconference.JitsiFragment;
import com.norronix.workspace.ui.webconference.WebConferenceManager;
import com.norronix.workspace.utils.LogUtil;
import com.norronix.workspace.utils.LoginMeetingUtil;
import com.norronix.workspace.utils.UtilUi;

import io.antmedia.webrtcandroidframework.apprtc.CallFragment;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.jitsi.meet.sdk.JitsiMeetActivityInterface;

public class WhiteboardActivity extends BaseActivity
        implements EventPen, JitsiMeetActivityInterface, PagesAdapter.PagesAdapterListener, CallFragment.OnCallEvents {

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.fabMenu) FloatingActionsMenu fabMenu;

    SharedPreferences sharedPreferences;
    private WhiteboardManager whiteboardManager;
    /** For create new reference to activity. */
    private WhiteboardActivity instance;
    /** For webConference/JitsiMeet */
    private JitsiFragment jitsiFragmentInstance;
    /** References the view containing the users panel */
    @BindView(R.id.containerRightBarUsers) View containerRightBarUsers;
    /** References the view containing the fragment that shows the page thumbnails */
    @BindView(R.id.containerPanelPages) View containerPanelPages;
    /** References the view containing the more options panel */
    @BindView(R.id.containerPanelOptions) View containerPanelOptions;
    /** References the view containing the share panel */
    @BindView(R.id.containerPanelShare) View containerPanelShare;
    /** References the view containing the file manager panel */
    @BindView(R.id.containerRightBarFileManager) View containerRightBarFileManager;

    /**
     * Final and refilled in place by retrieveUsersAndUpdateAdapter.
     */
    private final List<UserBean> listUsers = new ArrayList<>();

    @Override public boolean onCreateOptionsMenu(Menu menu){
        LogUtil.d("MENU: ", "onCreateOptionMenu");

        LogUtil.d("MENU: ", "IsEdit --> " + whiteboardManager.isElementEdit());
        LogUtil.d("MENU: ", "IsPaging --> " + whiteboardManager.isElementPaging());
        LogUtil.d("MENU: ", "canWrite --> " + ConnectionManager.isCanWrite());
        boolean isOnline = !ConnectionManager.isOffline();
        LogUtil.d("MENU: ", "isOnline --> " + isOnline);

        // An empty menu is still returned as true below, so the toolbar stays but shows no actions
        // while the user lacks write access or the text or screenshot-selection tool is active.
        if (!ConnectionManager.isCanWrite() || whiteboardManager.getSelectedTools() == WhiteboardManager.Tools.ADD_TEXT || whiteboardManager.getSelectedTools() == WhiteboardManager.Tools.SCREENSHOT_SELECTION) {
            // No menu items if is not canWrite or if the text or screenshot selection tool is active.
        } else {
            if (whiteboardManager.isElementEdit() || whiteboardManager.isElementPaging()) {
                getMenuInflater().inflate(R.menu.menu_whiteboard_done, menu);
            } else {
                getMenuInflater().inflate(R.menu.menu_whiteboard, menu);

                if (PenManager.getInstance().isConnected()) {
                    menu.findItem(R.id.menu_connect_magic_pen).setVisible(false);
                    // A connected device of type 2 gets the pen wording for the disconnect and
                    // calibrate items. Any other type gets the marker wording.
                    boolean isMagicPen = (PenManager.getInstance().getPenDeviceConnected().getType() == 2);
                    menu.findItem(R.id.menu_disconnect_magic_pen).setTitle(isMagicPen ? R.string.disconnect_magicpen : R.string.disconnect_magicmarker);
                    menu.findItem(R.id.menu_disconnect_magic_pen).setVisible(true);
                    menu.findItem(R.id.menu_calibrate_magic_pen).setTitle(isMagicPen ? R.string.calibrate_magicpen : R.string.calibrate_magicmarker);
                    menu.findItem(R.id.menu_calibrate_magic_pen).setVisible(true);
                    // The battery level is truncated to int before display and threshold checks.
                    // For example, 10.9 becomes 10, which still shows the alert icon because the
                    // limit is inclusive.
                    int battery = (int) PenManager.getInstance().getLastStationBattery();
                    // Formatted with the default locale. The doubled percent sign prints a literal
                    // %, so a level of 42 appears as the label followed by ": 42%".
                    menu.findItem(R.id.menu_connect_magic_base_battery).setTitle(String.format(Locale.getDefault(), "%s: %d%%", getString(R.string.base_battery), battery));
                    menu.findItem(R.id.menu_connect_magic_base_battery).setVisible(true);
                    menu.findItem(R.id.menu_connect_magic_base_battery).setIcon(battery <= 10 ? R.drawable.ic_battery_alert : R.drawable.ic_battery_full);
                    battery = (int) PenManager.getInstance().getLastPenBattery();
                    menu.findItem(R.id.menu_connect_magic_pen_battery).setTitle(String.format(Locale.getDefault(), "%s: %d%%", getString(R.string.pen_battery), battery));
                    menu.findItem(R.id.menu_connect_magic_pen_battery).setVisible(true);
                    menu.findItem(R.id.menu_connect_magic_pen_battery).setIcon(battery <= 10 ? R.drawable.ic_battery_alert : R.drawable.ic_battery_full);
                } else {
                    menu.findItem(R.id.menu_connect_magic_pen).setVisible(PenManager.getInstance().isCompatible());
                    menu.findItem(R.id.menu_disconnect_magic_pen).setVisible(false);
                    menu.findItem(R.id.menu_calibrate_magic_pen).setVisible(false);
                    menu.findItem(R.id.menu_connect_magic_base_battery).setVisible(false);
                    menu.findItem(R.id.menu_connect_magic_pen_battery).setVisible(false);
                }

                menu.findItem(R.id.menu_whiteboard_people).setVisible(isOnline);
                menu.findItem(R.id.menu_whiteboard_media).setVisible(isOnline);
                menu.findItem(R.id.menu_whiteboard_share_link).setVisible(LoginMeetingUtil.getShowShareLink(sharedPreferences));

                // Offline mode, a build without web conference support, or an empty join URL each
                // hide both the camera settings and start items.
                if (ConnectionManager.isOffline() || !BuildConfig.enable_webconference || TextUtils.isEmpty(whiteboardManager.getWebConferenceJoinUrl())) {
                    menu.findItem(R.id.menu_whiteboard_camera_settings).setVisible(false);
                    menu.findItem(R.id.menu_whiteboard_camera_start).setVisible(false);
                } else {
                    // The same item closes the open conference fragment or opens one, so its title
                    // follows whether jitsiFragmentInstance is set.
                    menu.findItem(R.id.menu_whiteboard_camera_open).setTitle(
                            jitsiFragmentInstance != null ?
                                    R.string.menu_item_web_conference_close : R.string.menu_item_web_conference_open);

                    // Start is offered only when no conference fragment is open and writing is
                    // disallowed or no conference is active, and even then only to a user who can
                    // write. Otherwise settings show, and stop shows only for writers.
                    if (jitsiFragmentInstance == null && (!ConnectionManager.isCanWrite() || !whiteboardManager.isWebConferenceActive())) {
                        menu.findItem(R.id.menu_whiteboard_camera_settings).setVisible(false);
                        menu.findItem(R.id.menu_whiteboard_camera_start).setVisible(ConnectionManager.isCanWrite());
                    } else {
                        menu.findItem(R.id.menu_whiteboard_camera_start).setVisible(false);
                        menu.findItem(R.id.menu_whiteboard_camera_settings).setVisible(true);
                        menu.findItem(R.id.menu_whiteboard_camera_stop).setVisible(ConnectionManager.isCanWrite());
                    }
                }
            }
        }

        // Show the fabMenu again when we are neither paging nor editing an element.
        if (!whiteboardManager.isElementPaging() && !whiteboardManager.isElementEdit()) {
            LogUtil.d("WhiteboardActivity", "On menu invalidate, we are not paging nor editing, we show the fabMenu");
            fabMenu.setVisibility(View.VISIBLE);
            fabMenu.collapse();
        }
        return true;
    }

    /**
     * Every item, handled here or not, is also passed to the superclass, whose result is returned.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_calibrate_magic_pen: calibrateMagicPen(); break;
            case R.id.menu_connect_magic_pen: connectMagicPen(); break;
            case R.id.menu_disconnect_magic_pen: disconnectMagicPen(); break;
            case R.id.menu_whiteboard_add_text: addText(); break;
            case R.id.menu_whiteboard_add_note: addNote(); break;
            case R.id.menu_whiteboard_take_photo: takePhoto(true); break;
            case R.id.menu_whiteboard_take_video: takeVideo(true); break;
            case R.id.menu_whiteboard_choose_file: performFileSearch(true); break;
            case R.id.menu_whiteboard_choose_image: performImageFileSearch(true); break;
            case R.id.menu_whiteboard_people: {
                openUsersPanel();
                break;
            }
            case R.id.menu_whiteboard_media: {
                openFileManagerPanel();
                break;
            }
            case R.id.menu_whiteboard_share_link: {
                openSharePanel();
                break;
            }
            case R.id.menu_whiteboard_more: {
                openMoreOptionPanel();
                break;
            }
            case R.id.btnDone: {
                LogUtil.d("WhiteboardActivity", "Pressed DONE button");
                LogUtil.d("WhiteboardActivity", "whiteboardManager.isElementEdit(): " + whiteboardManager.isElementEdit());
                LogUtil.d("WhiteboardActivity", "whiteboardManager.isElementPaging(): " + whiteboardManager.isElementPaging());
                LogUtil.d("WhiteboardActivity", "Done Button pressed. Current tools: " + whiteboardManager.getSelectedTools());
                ElementLayout elementLayout = ElementLayout.getSelectedElementLayout();
                // For a PDF element, paging and editing are both finished if both are active, and
                // the fullscreen container is then closed. For other elements only one mode is
                // finished, and editing wins over paging.
                if (elementLayout != null && elementLayout.getElementType() != null
                        && elementLayout.getElementType().equals(ElementType.PDF)) {
                    if (whiteboardManager.isElementPaging()) {
                        pagingElement();
                    }

                    if (whiteboardManager.isElementEdit()) {
                        editElement();
                    }

                    showFullscreenContainer(false);

                } else {
                    if (whiteboardManager.isElementEdit()) {
                        editElement();
                    } else if (whiteboardManager.isElementPaging()) {
                        pagingElement();
                    }
                }
                break;
            }
            case R.id.menu_whiteboard_camera_open: {
                Log.d("WhiteboardActivity", "User wants to open an existing webConference");
                if (jitsiFragmentInstance != null) {
                    resetJitsiView();
                } else {
                    WebConferenceManager.INSTANCE.startWebConference(this, whiteboardManager);
                }
                break;
            }
            case R.id.menu_whiteboard_camera_start: {
                Log.d("WhiteboardActivity", "User wants to start the webConference");
                AlertDialog.Builder alert_builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                alert_builder.setMessage(getString(R.string.start_conference_message))
                        .setPositiveButton(getString(R.string.start), (dialog, which) -> CommunicationsCenter.getInstance().invokeSetWebConferenceStatus(true, new EventResult() {
                            @Override
                            public void onComplete(boolean result) {
                                Log.d("WhiteboardActivity", "Start webConference result: " + result);
                                if (result) {
                                    WebConferenceManager.INSTANCE.startWebConference(instance, whiteboardManager);
                                }
                            }

                            @Override
                            public void onError(Throwable fault) {
                                Log.d("WhiteboardActivity", "Error during stop webConference: " + fault.getMessage());
                            }
                        })).setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                        .show();
                break;
            }
            case R.id.menu_whiteboard_camera_stop: {
                Log.d("WhiteboardActivity", "User wants to stop all the existing webConference");
                // Stopping needs no confirmation. Local conference state is cleared only when the
                // server call returns true.
                CommunicationsCenter.getInstance().invokeSetWebConferenceStatus(false, new EventResult() {
                    @Override
                    public void onComplete(boolean result) {
                        Log.d("WhiteboardActivity", "Stop webConference result: " + result);
                        if (result)
                            WebConferenceManager.INSTANCE.parseWebConferenceStatus(instance, whiteboardManager, false, null, null, false);
                    }

                    @Override
                    public void onError(Throwable fault) {
                        Log.d("WhiteboardActivity", "Error during stop webConference: " + fault.getMessage());
                    }
                });
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.btnChangeBackground) protected void changeBackground() {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle(R.string.change_background);
        builder.setNegativeButton(R.string.cancel, null);
        ColorSpinnerAdapter colorSpinnerAdapter = new ColorSpinnerAdapter(this, Configuration.BACKGROUND_NAME_COLORS, false, false);
        builder.setAdapter(colorSpinnerAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tapped row index selects the colour, so BACKGROUND_COLORS must list colours
                // in the same order as BACKGROUND_NAME_COLORS shown by the adapter.
                final String hexcolor = Configuration.BACKGROUND_COLORS[which];
                showProgress();
                CommunicationsCenter.getInstance()
                        .invokeSetPageBackground(whiteboardManager.getSelectedPageKey(), hexcolor, new EventResult() {
                            @Override
                            public void onComplete(boolean result) {
                                // The local page background is set whenever the call completes,
                                // whatever the result flag. Progress is hidden on both the
                                // completion and error paths, so the spinner is always dismissed.
                                whiteboardManager.setPageBackground(whiteboardManager.getSelectedPageKey(), hexcolor, null, null);
                                hideProgress();
                            }

                            @Override
                            public void onError(Throwable fault) {
                                hideProgress();
                            }
                        });
            }
        });
        builder.show();
    }


    private void openUsersPanel() {
        containerRightBarFileManager.setClickable(true);
        containerRightBarFileManager.setFocusable(true);
        UtilUi.slideToLeft(containerRightBarUsers, 400);
        retrieveUsersAndUpdateAdapter();
    }

    private void retrieveUsersAndUpdateAdapter() {
        CommunicationsCenter.getInstance().invokeGetUsers(new EventGetData() {
            @Override
            public void onComplete(LinkedTreeMap json) {
                // The shared list is refilled in place rather than appended to, so reopening the
                // panel does not duplicate users.
                listUsers.clear();
                ArrayList<LinkedTreeMap> list = (ArrayList<LinkedTreeMap>) json.get("Item1");
                listUsers.clear();
                for (LinkedTreeMap item : list) {
                    listUsers.add(new UserBean(item));
                }
                refreshUsers();
            }

            @Override
            public void onError(Throwable fault) {
                // On failure the previously loaded users stay in the list and only a short message
                // is shown.
                Snackbar.make(toolbar, getString(R.string.error_generic), Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    private void openSharePanel() {
        containerPanelShare.setClickable(true);
        containerPanelShare.setFocusable(true);
        UtilUi.slideToLeft(containerPanelShare, 450);
    }

    private void openMoreOptionPanel() {
        containerPanelOptions.setClickable(true);
        containerPanelOptions.setFocusable(true);
        UtilUi.slideToLeft(containerPanelOptions, 450);
    }

    @OnClick(R.id.btnOpenPagesPanel) protected void openPagesPanel() {
        containerPanelPages.setClickable(true);
        containerPanelPages.setFocusable(true);
        UtilUi.slidePagePanelToRight(containerPanelPages);
        // Thumbnails are refreshed on every opening, so the panel reflects page changes made while
        // it was closed.
        updatePageThumb();
    }

    // =============================================================================================
    //   MAGIC PEN
    // =============================================================================================
    private void disconnectMagicPen() {
        showProgress();
        PenManager.getInstance().disconnect(new EventDeviceDisconnect() {
            @Override
            public void onDisconnected() {
                hideProgress();
                Snackbar.make(toolbar, getString(R.string.disconnected), Snackbar.LENGTH_SHORT).show();
                // Rebuilding the menu replaces the disconnect, calibrate and battery items with
                // the connect item.
                invalidateOptionsMenu();
            }
        });
    }

    private void calibrateMagicPen() {
        Intent intent = new Intent(this, PenCalibrationActivity.class);
        // Calibration receives the page's original width and height, not the on-screen size.
        intent.putExtra("width", whiteboardManager.getWidthPageOriginal());
        intent.putExtra("height", whiteboardManager.getHeightPageOriginal());
        startActivity(intent);
    }

    private void connectMagicPen() {
        if (!PenManager.getInstance().isBluetoothEnabled()) {
            gotoBluetoothEnable();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Coarse location is needed on Android 6.0 and later for Bluetooth scans to return
            // devices. The answer arrives with request code 102.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 102);
        } else {
            scanBt(false);
        }
    }

    private void gotoBluetoothEnable() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The system enable-Bluetooth dialog reports back with request code 101.
        startActivityForResult(enableIntent, 101);
    }

    private void scanBt(boolean force) {
        // Devices found earlier are cached under this key. A new scan runs only when forced or
        // when the cache is null or empty. Only non-empty scan results are saved, so a failed scan
        // never overwrites a usable cached list.
        List<PenDevice> devices = (List<PenDevice>) DataStore.load(getContext(), "KEY_DS_001", new TypeToken<List<PenDevice>>() {}.getType());
        if (force || devices == null || devices.size() == 0) {
            Snackbar.make(toolbar, getString(R.string.scanning), Snackbar.LENGTH_SHORT).show();
            showProgress();

            PenManager.getInstance().startSearching(new EventSearch() {
                @Override
                public void onComplete(List<PenDevice> devices) {
                    hideProgress();
                    // A null or empty result offers a forced rescan instead of showing an empty
                    // list.
                    if (devices == null || devices.size() == 0) {
                        askRetryScan();
                    } else {
                        DataStore.save(getContext(), "KEY_DS_001", devices);
                        showDialogListDevices(devices);
                    }
                }
            });
        } else {
            showDialogListDevices(devices);
        }
    }

    private void askRetryScan() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle(R.string.no_devices_found);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.rescan, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rescan forces a new search even if cached devices exist. Cancel only closes the
                // dialog.
                scanBt(true);
            }
        });
        builder.show();
    }

}

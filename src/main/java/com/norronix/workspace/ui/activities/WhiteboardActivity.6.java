package com.norronix.workspace.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;
import com.google.gson.reflect.TypeToken;
import com.norronix.workspace.R;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.core.DataStore;
import com.norronix.workspace.core.EventRender;
import com.norronix.workspace.core.PdfManager;
import com.norronix.workspace.core.WhiteboardManager;
import com.norronix.workspace.device.EventDeviceConnection;
import com.norronix.workspace.device.EventInit;
import com.norronix.workspace.device.EventPen;
import com.norronix.workspace.device.Meeting;
import com.norronix.workspace.device.PenDevice;
import com.norronix.workspace.device.PenManager;
import com.norronix.workspace.login.MainSingleton;
import com.norronix.workspace.model.StrokeData;
import com.norronix.workspace.ui.adapters.PagesAdapter;
import com.norronix.workspace.ui.dialog.DialogListDevices;
import com.norronix.workspace.utils.LogUtil;
import com.norronix.workspace.utils.LoginMeetingUtil;
import com.norronix.workspace.utils.PrintUtil;
import com.norronix.workspace.utils.UltrasonicPairingUtil;
import com.norronix.workspace.utils.UtilUi;

import io.antmedia.webrtcandroidframework.apprtc.CallFragment;
import io.chirp.connect.ChirpConnect;
import io.chirp.connect.models.ChirpError;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.jitsi.meet.sdk.JitsiMeetActivityInterface;

public class WhiteboardActivity extends BaseActivity implements EventPen, JitsiMeetActivityInterface, PagesAdapter.PagesAdapterListener, CallFragment.OnCallEvents {
    /**
     * The start point of the current selection drag, in the touch coordinates of the selection
     * listener.
     */
    private float startXscreenshot = 0, startYscreenshot = 0;
    private View layerForScreenshotSelectionTool;

    @BindView(R.id.flash) View flash;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.containerWorkspace) FrameLayout containerWorkspace;
    @BindView(R.id.containerWorkspaceElements) FrameLayout containerWorkspaceElements;
    @BindView(R.id.containerPanelOptions) View containerPanelOptions;
    @BindView(R.id.containerRightBarFileManager) View containerRightBarFileManager;

    /**
     * Created on the first ultrasonic share once the audio permission is granted.
     */
    ChirpConnect chirpConnect;

    private WhiteboardManager whiteboardManager;

    @Override
    public void onPenDraw(int penEvent, float x, float y, float fullX, float fullY) {
        final int action = getActionByPenEvent(penEvent);

        if (action != -1) {
            StrokeData strokeData = whiteboardManager.getStrokeData(action, x, y, whiteboardManager.getPencilSize(), WhiteboardManager.Pencil.PENCIL_PEN, new Date(), "");
            whiteboardManager.getExecutorService().submit(new Runnable() {
                @Override
                public void run() {
                    // wait until the stroke has been sent before the executor takes the next one
                    final Object lock = new Object();
                    whiteboardManager.sendStrokeDataAsync(action, x, y, whiteboardManager.getPencilSize(), WhiteboardManager.Pencil.PENCIL_PEN, new Date(), null, new Runnable() {
                        public void run() {
                            synchronized(lock) {
                                lock.notifyAll();
                            }
                        }
                    });
                    synchronized(lock) {
                        try {
                            lock.wait();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // The local canvas is drawn right away on the caller's thread. It does not wait for
            // the queued send to finish.
            whiteboardManager.drawn(whiteboardManager.getSelectedPageKey(), strokeData);
        }
    }

    /**
     * Pen codes map 1 to down, 2 to move and 3 to up. Any other code is also treated as up, so an
     * unknown event ends the stroke.
     */
    private int getActionByPenEvent(int penEvent) {
        int action;

        if (penEvent == 1) {
            action = MotionEvent.ACTION_DOWN;
        } else if (penEvent == 2) {
            action = MotionEvent.ACTION_MOVE;
        } else if (penEvent == 3) {
            action = MotionEvent.ACTION_UP;
        } else {
            action = MotionEvent.ACTION_UP;
        }

        return action;
    }

    @Override
    public void onPenInfo(float penBattery, float stationBattery) {
        invalidateOptionsMenu();
    }

    private void showDialogListDevices(List<PenDevice> penDevices) {
        new DialogListDevices().show(this, penDevices, new DialogListDevices.EventDialogListDevices() {
            @Override
            public void onRescan() {
                scanBt(true);
            }

            @Override
            public void onSelectedDevice(PenDevice penDevice) {
                showProgress();
                Snackbar.make(toolbar, getString(R.string.connecting), Snackbar.LENGTH_SHORT).show();

                // The listener is set before connecting, so draw events from the new pen reach
                // onPenDraw.
                PenManager.getInstance().setEventPenListener(WhiteboardActivity.this);

                PenManager.getInstance().connect(penDevice, new EventDeviceConnection() {
                    @Override
                    public void onConnected() {
                        Snackbar.make(toolbar, getString(R.string.initializing), Snackbar.LENGTH_SHORT).show();

                        PenManager.getInstance().waitForInit(new EventInit() {
                            @Override
                            public void onInit(boolean init) {
                                // The callback may arrive off the main thread, and everything
                                // inside it touches views or the menu.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgress();
                                        invalidateOptionsMenu();

                                        PenManager.getInstance().initialize(getApplicationContext(), whiteboardManager.getWidthPageOriginal(), whiteboardManager.getHeightPageOriginal());

                                        Snackbar.make(toolbar, getString(R.string.connected), Snackbar.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        hideProgress();
                        invalidateOptionsMenu();

                        Snackbar.make(toolbar, getString(R.string.disconnected), Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * These request codes must match the ones passed to requestPermissions: 101 for the PDF export
     * and 110 for ultrasonic sharing. Only the first result is read because each request asks for
     * one permission. A denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        switch (requestCode) {
            case 101: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportPdf();
                }
                break;
            }
            case 102: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    connectMagicPen();
                }
                break;
            }
            case 103: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto(false);
                }
                break;
            }
            case 104: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeVideo(false);
                }
                break;
            }
            case 107: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gotoCreateRecap();
                }
                break;
            }
            case 110: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    connectWithUltrasonicPairing();
                }
                break;
            }
            default:
                break;
        }
    }

    @OnClick(R.id.printPdf)
    protected void printPdf() {
        PrintUtil.print(this, containerWorkspace);
    }

    @OnClick(R.id.exportPdf)
    protected void exportPdf() {
        // If the permission is granted later, onRequestPermissionsResult calls this method again
        // with code 101.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        } else {
            doExportPdf(null);
        }
    }

    /**
     * Writing is disabled and the tools are hidden before the name is asked. Cancel leaves through
     * gotoHomeAndExit, so there is no path back to editing. A null callback means a manual export,
     * which ends with the "saved" alert.
     */
    private void doExportPdf(final OnCompleteRecap onCompleteRecap) {
        showProgress();
        toolbar.setTitle(R.string.recap);
        ConnectionManager.setCanWrite(false);
        invalidateOptionsMenu();
        hideAllTools();

        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setMessage(R.string.meeting_name);

        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        input.setText(getBaseMeetingName());
        input.selectAll();
        builder.setView(input);

        builder.setPositiveButton(R.string.save, (dialog, which) -> {
            UtilUi.hideKeyboard(getContext(), input);

            runExportPdf(onCompleteRecap, input.getText().toString());
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            UtilUi.hideKeyboard(getContext(), input);

            gotoHomeAndExit();
        });

        builder.show();
    }

    private void runExportPdf(OnCompleteRecap onCompleteRecap, String meetingName) {
        // Downloads run off the main thread. The PDF step goes back to the UI thread because it
        // renders views.
        new Thread(() -> {

            whiteboardManager.stopAllVideos();

            //force download all files
            Configuration.CACHE_FILE = true;
            whiteboardManager.downloadAllFiles(getContext());
            Configuration.CACHE_FILE = false;

            runOnUiThread(() -> {
                doExportPdfAfterDownload(onCompleteRecap, meetingName);
            });

        }).start();
    }

    private void doExportPdfAfterDownload(OnCompleteRecap onCompleteRecap, String meetingName) {
        UtilUi.hideKeyboard(this);
        // The page rendering and PDF writing that follow do disk work on the main thread. This
        // policy covers the main thread from here on.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        PdfManager pdfManager = new PdfManager();
        pdfManager.create();

        //render page by page and add each one to the PDF
        Object[] keys = whiteboardManager.getAllPageKeys().toArray();
        String selectedPage = whiteboardManager.getSelectedPageKey();
        EventRender eventRender = new EventRender() {
            @Override
            public void onComplete() {
                whiteboardManager.stopAllVideos();
                whiteboardManager.refreshCanvas();
                pdfManager.addPage(whiteboardManager.getWidthPageOriginal(), whiteboardManager.getHeightPageOriginal(), containerWorkspace);

                // After a manual export, the page the user had open is shown again if the last
                // rendered page is a different one.
                if (pdfManager.getTotalPages() >= keys.length) {
                    if (onCompleteRecap == null) {
                        String key = keys[pdfManager.getTotalPages() - 1].toString();
                        if (!selectedPage.equalsIgnoreCase(key)) {
                            whiteboardManager.setSelectedPageKey(selectedPage);
                            whiteboardManager.renderPage(selectedPage, null);
                        }
                    }

                    hideProgress();
                    // write runs after all pages are added, and before the callback and the
                    // history entry.
                    pdfManager.write();

                    if (onCompleteRecap != null) {
                        onCompleteRecap.onComplete();
                    }

                    //save meeting to history
                    Type type = new TypeToken<List<Meeting>>() {
                    }.getType();
                    // The history is null on first use, so a new list is started. Each export
                    // appends one entry without checking for duplicates.
                    List<Meeting> meetingsList = DataStore.load(getContext(), "KEY_DS_003", type);

                    if (meetingsList == null) {
                        meetingsList = new ArrayList<>();
                    }

                    //create new meeting object
                    Meeting meeting = new Meeting(TextUtils.isEmpty(meetingName) ? getBaseMeetingName() : meetingName, pdfManager.getFilePdf().getAbsolutePath(), new Date(), keys.length);
                    //add to list
                    meetingsList.add(meeting);

                    //persist
                    DataStore.save(getContext(), "KEY_DS_003", meetingsList);


                    if (onCompleteRecap == null) {
                        UtilUi.showAlert(WhiteboardActivity.this, R.string.recap, R.string.pdf_saved);
                    }

                } else {
                    String key = keys[pdfManager.getTotalPages()].toString();
                    renderPage(key, this);
                }
            }
        };

        // With a single page, nothing is re-rendered. The page already on screen is captured as it
        // is.
        if (keys.length > 1) {
            String key = keys[0].toString();
            renderPage(key, eventRender);
        } else {
            eventRender.onComplete();
        }
    }

    /**
     * The current page is destroyed before the selected key changes. The next page is then
     * rendered with file caching switched on for the duration of the call.
     */
    private void renderPage(String key, EventRender eventRender) {
        whiteboardManager.destroy();
        whiteboardManager.setSelectedPageKey(key);
        Configuration.CACHE_FILE = true;
        whiteboardManager.renderPage(key, eventRender);
        Configuration.CACHE_FILE = false;
    }

    @OnClick(R.id.screenshotSelection)
    protected void screenshotSelection() {
        if (containerPanelOptions.getVisibility() == View.VISIBLE) {
            closePanelOptions();
        }

        selectScreenshotSelectionTool();
        invalidateOptionsMenu();
        toolbar.setTitle(R.string.screenshot_selection);

        // This half-transparent layer draws the selection rectangle. It starts at zero size, and
        // its Z of 999 keeps it above the other workspace elements. It is not clickable, so
        // touches go to the selection listener.
        layerForScreenshotSelectionTool = new View(this);
        layerForScreenshotSelectionTool.setAlpha(0.5f);
        layerForScreenshotSelectionTool.setClickable(false);
        layerForScreenshotSelectionTool.setFocusable(false);
        layerForScreenshotSelectionTool.setBackgroundResource(R.color.blue_500);
        layerForScreenshotSelectionTool.setTranslationZ(999);
        layerForScreenshotSelectionTool.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        containerWorkspaceElements.addView(layerForScreenshotSelectionTool);

        whiteboardManager.setScreenshotSelectionListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                final float x = event.getX();
                final float y = event.getY();

                // The size is measured from the stored start point before the switch. On
                // ACTION_DOWN it therefore still uses the previous start and is not used.
                final int w = (int) Math.abs(x - startXscreenshot);
                final int h = (int) Math.abs(y - startYscreenshot);

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        startXscreenshot = x;
                        startYscreenshot = y;

                        layerForScreenshotSelectionTool.setX(x);
                        layerForScreenshotSelectionTool.setY(y);

                        break;

                    case MotionEvent.ACTION_MOVE:
                        //ajustar X conforme sinal da subtracao
                        if (startXscreenshot > x) {
                            layerForScreenshotSelectionTool.setX(x);
                        }

                        if (startYscreenshot > y) {
                            layerForScreenshotSelectionTool.setY(y);
                        }

                        layerForScreenshotSelectionTool.setLayoutParams(new FrameLayout.LayoutParams(w, h));

                        break;

                    case MotionEvent.ACTION_UP:
                        onBackPressed();

                        UtilUi.flash(flash);

                        // setX stores x minus the view's left edge. The layer is added with
                        // zero-size params at left 0, so its translation equals the selection
                        // origin.
                        takeScreenshotCropped((int)layerForScreenshotSelectionTool.getTranslationX(), (int)layerForScreenshotSelectionTool.getTranslationY(), w, h, true);

                        break;
                }

                return true;
            }
        });
    }

    @OnClick(R.id.screenshot)
    protected void screenshotCanvas() {
        if (containerPanelOptions.getVisibility() == View.VISIBLE) {
            closePanelOptions();
        }

        UtilUi.flash(flash);

        takeScreenshot(false);
    }

    /**
     * The panel is made clickable and focusable before it slides in, so it takes the touches over
     * its area.
     */
    private void openFileManagerPanel() {
        containerRightBarFileManager.setClickable(true);
        containerRightBarFileManager.setFocusable(true);

        UtilUi.slideToLeft(containerRightBarFileManager);
    }

    @OnClick(R.id.shareLink)
    protected void shareLink() {
        // Every link in the chain is checked before use. A missing one shows the share error
        // instead.
        if (MainSingleton.getInstance().hostMeetingResponse != null && MainSingleton.getInstance().hostMeetingResponse.getMItem1() != null && MainSingleton.getInstance().hostMeetingResponse.getMItem1().getSharedLink() != null) {
            String finalLinkUrl = MainSingleton.getInstance().hostMeetingResponse.getMItem1().getSharableUrl();

            LoginMeetingUtil.shareLink(this, MainSingleton.getInstance().hostMeetingResponse.getMItem1().getSharedLink(), finalLinkUrl, MainSingleton.getInstance().hostMeetingResponse.getMItem1().getShortId(), MainSingleton.getInstance().hostMeetingResponse.getMItem1().getClientPin());
        } else {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.share_link_error), Toast.LENGTH_LONG).show();
        }
    }

    @OnClick(R.id.shareQR)
    protected void showQRCode() {
        Intent i = new Intent(this, QRCodeActivity.class);
        i.putExtra("keyMeetingUrl", whiteboardManager.getShareUrl());
        i.putExtra("keyMeetingId", whiteboardManager.getShareId());
        i.putExtra("keyMeetingPin", whiteboardManager.getSharePIN());
        startActivity(i);
    }

    @OnClick(R.id.shareUltrasonics)
    protected void connectWithUltrasonicPairing() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            LogUtil.d("WhiteboardActivity", "No permission for audio recording");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 110);
        } else {
            LogUtil.d("WhiteboardActivity", "Permission granted for audio recording");
            // One instance is created and started on the first share, then reused on later taps.
            if (chirpConnect == null) {
                LogUtil.d("ChirpSDK: ", "CREATING NEW CHIRP CONNECT INSTANCE");
                chirpConnect = UltrasonicPairingUtil.getChirpConnect(this);
                chirpConnect.start();
            }

            String msg = UltrasonicPairingUtil.getUltrasonicShareMessage(whiteboardManager.getShareUrl(), whiteboardManager.getShareId(), whiteboardManager.getSharePIN());

            byte[] payload = msg.getBytes(Charset.forName("UTF-8"));
            ChirpError error = chirpConnect.send(payload);
            // A code above zero means the send failed. Zero is treated as success.
            if (error.getCode() > 0) {
                LogUtil.d("ChirpError: ", error.getMessage());
                // Handle error
                showMessage("Could not send messages though Ultrasonic Pairing");
            } else {
                // Handle success; the message holds the meeting PIN, so it is not logged
                LogUtil.d("ChirpSDK: ", "Sent ultrasonic share message");
                showMessage("Sending messages though Ultrasonic Pairing...");
            }

        }
    }

    /**
     * The crop runs only when all four region values are non-null. Any failure, including a crop
     * that extends outside the bitmap, returns null after showing a snackbar, so callers must
     * check for null.
     */
    private File retrieveScreenshot(View v, Integer x, Integer y, Integer w, Integer h) {
        Bitmap bitmap;
        File file;
        try {
            // The old cache is dropped first so the capture is not an earlier frame.
            v.destroyDrawingCache();
            v.setDrawingCacheEnabled(true);
            v.buildDrawingCache();
            bitmap = v.getDrawingCache();
            LogUtil.d("WhiteboardActivity", "RetrieveScreenshot: " + bitmap);

            // When no drawing cache is available, the view is drawn onto a white bitmap sized from
            // its layout params. Those params need exact positive sizes; otherwise createBitmap
            // throws and the catch returns null.
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(v.getLayoutParams().width, v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);
                c.drawColor(Color.WHITE);
                v.layout(1, 1, v.getLayoutParams().width - 1, v.getLayoutParams().height - 1);
                v.draw(c);
                LogUtil.d("WhiteboardActivity", "RetrieveScreenshot using Canvas: " + bitmap);
            }

            //crop when a region is given
            if (x != null && y != null && w != null && h != null) {
                bitmap = Bitmap.createBitmap(bitmap, x, y, w, h);
            }

            // The timestamp in the name keeps each capture in its own file in the cache dir. JPEG
            // quality is 75.
            file = new File(getCacheDir(), "Screenshots" + System.currentTimeMillis() + ".jpg");

            FileOutputStream outStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, outStream);
            outStream.close();

        } catch (Exception e) {
            file = null;
            Snackbar.make(toolbar, R.string.error_screenshot, Snackbar.LENGTH_LONG).show();
        }
        return file;
    }

    private File retrieveScreenshot(View v) {
        return retrieveScreenshot(v, null, null, null, null);
    }

    private File retrieveScreenshot() {
        return retrieveScreenshot(containerWorkspace, null, null, null, null);
    }

    private void takeScreenshot(boolean sendToServer) {
        takeScreenshot(containerWorkspace, sendToServer);
    }

    private void takeScreenshot(View v, boolean sendToServer) {
        LogUtil.d("WhiteboardActivity", "Taking screenshot");
        File file = retrieveScreenshot(v);
        // A null file means the error was already shown, so nothing is uploaded.
        if (file != null) {
            uploadFile(file, sendToServer, "Screenshots");
        }
    }

    private void takeScreenshotCropped(int x, int y, int w, int h, boolean sendToServer) {
        takeScreenshotCropped(containerWorkspace, x, y, w, h, sendToServer);
    }

}

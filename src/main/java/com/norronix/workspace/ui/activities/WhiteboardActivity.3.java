package com.norronix.workspace.ui.activities;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.gson.internal.LinkedTreeMap;
import com.norronix.workspace.R;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.core.WhiteboardManager;
import com.norronix.workspace.device.EventPen;
import com.norronix.workspace.model.ElementInfo;
import com.norronix.workspace.model.ManipulationData;
import com.norronix.workspace.model.MeetingDocument;
import com.norronix.workspace.network.CommunicationsCenter;
import com.norronix.workspace.network.EventGetData;
import com.norronix.workspace.network.EventResult;
import com.norronix.workspace.ui.adapters.FileManagerAdapter;
import com.norronix.workspace.ui.adapters.PagesAdapter;
import com.norronix.workspace.ui.adapters.UsersAdapter;
import com.norronix.workspace.ui.webconference.WebConferenceManager;
import com.norronix.workspace.utils.LogUtil;
import com.norronix.workspace.utils.UtilUi;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import io.antmedia.webrtcandroidframework.apprtc.CallFragment;
import io.chirp.connect.ChirpConnect;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.jitsi.meet.sdk.JitsiMeetActivityInterface;

public class WhiteboardActivity extends BaseActivity implements EventPen, JitsiMeetActivityInterface, PagesAdapter.PagesAdapterListener, CallFragment.OnCallEvents {

    /**
     * With an unbounded LinkedBlockingQueue, ThreadPoolExecutor adds threads beyond the core size
     * only when the queue is full, which never happens here. So this runs on one worker, in
     * submission order, and the maximum of 100 and the 10 ms keep-alive never take effect. Being
     * static, the queue is shared by every instance of this activity.
     */
    private static ExecutorService queueServerEvents = new ThreadPoolExecutor(1, 100, 10L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.canvasWorkspace)
    ImageView canvasWorkspace;

    @BindView(R.id.fabMenu)
    FloatingActionsMenu fabMenu;

    @BindView(R.id.containerBottomBarDraw)
    ConstraintLayout containerBottomBarDraw;

    @BindView(R.id.containerBottomBarSelection)
    ConstraintLayout containerBottomBarSelection;

    @BindView(R.id.containerBottomBarFullscreenMode)
    ConstraintLayout containerBottomBarFullscreenMode;

    ChirpConnect chirpConnect;

    private WhiteboardManager whiteboardManager;
    private WhiteboardActivity instance;

    private LinkedTreeMap myNoteItems = null;

    private FileManagerAdapter fileManagerAdapter;
    private UsersAdapter usersAdapter;
    private final List<MeetingDocument> listMeetingDocument = new ArrayList<>();
    private EditText editTextForAddTextTool;

    private boolean filterFilemanagerDocuments = true;

    private boolean isDisconnecting = false;

    private final Object lockQueueServerEvents = new Object();

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d("WhiteboardActivity", "ON PAUSE");
        if (chirpConnect != null) {
            chirpConnect.stop();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d("WhiteboardActivity", "ON STOP");
        // Stops, closes and clears the Chirp instance, so later onPause/onStop calls see null and
        // skip it.
        if (chirpConnect != null) {
            chirpConnect.stop();
            chirpConnect.close();
            chirpConnect = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            LogUtil.d("WhiteboardActivity", "ON DESTROY, disconnecting");

            if (!isDisconnecting) {
                isDisconnecting = true;
                disconnectSafely();
            }

            resetJitsiView();
        }
        catch (Exception e) {
            LogUtil.d("WhiteboardActivity", "Exception during destroy: " + e);
        }
    }

    private void updateTitle() {
        toolbar.setTitle("");
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("ConstantConditions")
    private ElementInfo calculateElementInfoFromDrag(MeetingDocument meetingDocument, DragEvent event) {
        ElementInfo elementInfo = new ElementInfo();
        elementInfo.setName(meetingDocument.getName());
        elementInfo.setFileId(meetingDocument.getFileId());
        elementInfo.setPdfFileId(meetingDocument.getFileId());
        elementInfo.setBackgroundColor(R.color.pencil_red);

        double scale = 1.0;

        // For PDFs, the size becomes the first page's size in points, and the scale stays 1.0.
        // Non-positive values, or any failure opening the file, leave the stored size as it was.
        if (meetingDocument.getName().endsWith("pdf")) {
            try {
                PdfiumCore pdfiumCore = new PdfiumCore(getContext());
                ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(Uri.fromFile(new File(getFilesDir(), meetingDocument.getFileId())), "r");
                PdfDocument pdfDocument = pdfiumCore.newDocument(fd);

                pdfiumCore.openPage(pdfDocument, 0);

                int width = pdfiumCore.getPageWidthPoint(pdfDocument, 0);
                int height = pdfiumCore.getPageHeightPoint(pdfDocument, 0);

                if (width > 0) {
                    meetingDocument.setWidth(width);
                }

                if (height > 0) {
                    meetingDocument.setHeight(height);
                }
            }
            catch (Exception ignore) {
            }
        }
        else if (meetingDocument.getName().endsWith("mp4")) {
            int width = meetingDocument.getWidth();
            int height = meetingDocument.getHeight();

            LogUtil.d("WhiteboardActivity", "VIDEO WIDTH: " + width);
            LogUtil.d("WhiteboardActivity", "VIDEO HEIGHT: " + height);

            // Videos always get 1920x1080 at scale 0.4, which is 768x432 on the board, whatever
            // size was stored.
            meetingDocument.setWidth(1920);
            meetingDocument.setHeight(1080);

            scale = 0.4;
        }
        else if (meetingDocument.getName().endsWith("txt")) {
            // Text width is the rendered bounds of the add-text field's current content. Height is
            // fixed at 80 and the scale stays 1.0.
            Rect bounds = new Rect();
            Paint textPaint = editTextForAddTextTool.getPaint();
            textPaint.getTextBounds(editTextForAddTextTool.getText().toString(), 0, editTextForAddTextTool.getText().toString().length(), bounds);

            meetingDocument.setWidth(bounds.width());
            meetingDocument.setHeight(80);
        }
        else {
            // Other files are scaled so the longer side becomes 500. For example, 2000x1000 gives
            // a scale of 0.25, so the element is 500x250.
            if (meetingDocument.getWidth() > meetingDocument.getHeight()) {
                scale = (500 / (double)meetingDocument.getWidth());
            }
            else {
                scale = (500 / (double)meetingDocument.getHeight());
            }
        }

        LogUtil.d("WhiteboardActivity", "DOCUMENT SIZE: " + meetingDocument.getSize());
        // A missing size falls back to "300,300".
        elementInfo.setSize(meetingDocument.getSize() == null ? "300,300" :  meetingDocument.getSize());
        elementInfo.setContainerSize(whiteboardManager.getContainerSize());
        // One above the current highest z-index, so the new element is drawn on top.
        elementInfo.setZIndex(whiteboardManager.getLastZIndex() + 1);
        elementInfo.setState(null);
        elementInfo.setKey(UUID.randomUUID().toString());

        ManipulationData manipulationData = new ManipulationData();
        manipulationData.setRotation(0.0);
        manipulationData.setScaleX(scale);
        manipulationData.setScaleY(scale);
        double x;
        double y;

        // Without a drag event, each element starts 20 further down and right per document already
        // listed, so additions cascade instead of stacking. For example, 3 documents give 210,210.
        int shift = 150;
        if (event == null) {
            shift += (whiteboardManager.getListMeetingDocument().size() * 20);
        }

        // With a drag event, the scaled element is centred on the drop point. For example, a drop
        // at 600,400 with a 500x250 element gives 350,275.
        x = event == null ? shift : event.getX() - ((meetingDocument.getWidth() * scale) / 2);
        y = event == null ? shift : event.getY() - ((meetingDocument.getHeight() * scale) / 2);

        // Only the top-left corner is clamped to zero. The element may still extend past the right
        // or bottom edge.
        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        // Text is always centred on the canvas view. This runs after the clamp, so it ignores the
        // drop point and is not limited to zero.
        if (meetingDocument.getName().endsWith("txt")) {
            float centreX = (canvasWorkspace.getX() + (canvasWorkspace.getWidth() / 2));
            float centreY = (canvasWorkspace.getY() + (canvasWorkspace.getHeight() / 2));

            x = centreX - (meetingDocument.getWidth() / 2);
            y = centreY - (meetingDocument.getHeight() / 2);
        }

        manipulationData.setX(x);
        manipulationData.setY(y);

        elementInfo.setManipulationData(manipulationData);

        return elementInfo;
    }

    /**
     * Offline, the element and its files are applied locally right away. Online, local state
     * changes only after the server confirms the add, the files are set only after a second
     * confirmation, and onSuccess runs on the UI thread only when both succeed. Any failure shows
     * a generic Snackbar.
     */
    private void addElementToWorkSpace(final ElementInfo elementInfo, final String fileId, final Runnable onSuccess) {
        if (ConnectionManager.isOffline()) {
            whiteboardManager.addElementToPage(whiteboardManager.getSelectedPageKey(), elementInfo, null, null);
            whiteboardManager.setPageElementFiles(whiteboardManager.getSelectedPageKey(), elementInfo.getKey(), fileId, fileId, elementInfo.getCurrentIndex());
        }
        else {
            CommunicationsCenter.getInstance().invokeAddElementToPage(whiteboardManager.getSelectedPageKey(), elementInfo, null,
                    new EventResult() {
                @Override
                public void onComplete(boolean result) {
                    if (result) {
                        // Added locally before the file call, so if that second call fails the
                        // element stays on the page without its files.
                        whiteboardManager.addElementToPage(whiteboardManager.getSelectedPageKey(), elementInfo, null, null);
                        CommunicationsCenter.getInstance().invokeSetPageElementFiles(
                                whiteboardManager.getSelectedPageKey(), elementInfo.getKey(), fileId, fileId, null, new EventResult() {
                            @Override
                            public void onComplete(boolean result) {
                                if (result) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            whiteboardManager.setPageElementFiles(whiteboardManager.getSelectedPageKey(),
                                                    elementInfo.getKey(), fileId, fileId, elementInfo.getCurrentIndex());
                                            if (onSuccess != null) {
                                                onSuccess.run();
                                            }
                                        }
                                    });
                                }
                                else {
                                    Snackbar.make(toolbar, R.string.error_generic, Snackbar.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onError(Throwable error) {
                                Snackbar.make(toolbar, R.string.error_generic, Snackbar.LENGTH_SHORT).show();
                            }
                        });
                    }
                    else {
                        Snackbar.make(toolbar, R.string.error_generic, Snackbar.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    Snackbar.make(toolbar, R.string.error_generic, Snackbar.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void addElementToWorkSpace(ElementInfo elementInfo, String fileId) {
        // Passes a no-op instead of null. The longer overload also accepts null.
        addElementToWorkSpace(elementInfo, fileId, () -> {});
    }

    /**
     * Rebuilds the file-manager list from the manager's documents. The flag selects "Documents" or
     * "Screenshots", compared case-insensitively, and documents in other folders never appear.
     * Callers refresh the adapter afterwards.
     */
    private void filterListMeetingDocument() {
        listMeetingDocument.clear();
        for (MeetingDocument doc : whiteboardManager.getListMeetingDocument()) {
            if (filterFilemanagerDocuments) {
                if (doc.getFolderName().equalsIgnoreCase("Documents")) {
                    listMeetingDocument.add(doc);
                }
            }
            else {
                if (doc.getFolderName().equalsIgnoreCase("Screenshots")) {
                    listMeetingDocument.add(doc);
                }
            }
        }
    }

    private void refreshFileManager() {
        // Posted to the UI thread because callers include network callbacks, and adapter changes
        // must reach views on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fileManagerAdapter.notifyDataSetChanged();
            }
        });
    }

    private void refreshUsers() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                usersAdapter.notifyDataSetChanged();
            }
        });
    }

    private void updateBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without write permission, the bars are dimmed to half opacity and their direct
                // children disabled. The FAB menu is removed from layout, while the page buttons
                // are hidden but keep their space.
                if (!ConnectionManager.isCanWrite()) {
                    LogUtil.dBottomBar("Cannot Write");

                    containerBottomBarDraw.setAlpha(0.5f);
                    containerBottomBarSelection.setAlpha(0.5f);
                    containerBottomBarFullscreenMode.setAlpha(0.5f);

                    for (int i = 0; i < containerBottomBarDraw.getChildCount(); i++) {
                        View child = containerBottomBarDraw.getChildAt(i);
                        child.setEnabled(false);
                    }

                    for (int i = 0; i < containerBottomBarSelection.getChildCount(); i++) {
                        View child = containerBottomBarSelection.getChildAt(i);
                        child.setEnabled(false);
                    }

                    for (int i = 0; i < containerBottomBarFullscreenMode.getChildCount(); i++) {
                        View child = containerBottomBarFullscreenMode.getChildAt(i);
                        child.setEnabled(false);
                    }

                    fabMenu.setVisibility(View.GONE);
                    findViewById(R.id.buttonNewPagePanelPages).setVisibility(View.INVISIBLE);
                    findViewById(R.id.buttonCopyPagePanelPages).setVisibility(View.INVISIBLE);
                    findViewById(R.id.buttonDeletePagePanelPages).setVisibility(View.INVISIBLE);
                }
                else {
                    LogUtil.dBottomBar("Write");

                    containerBottomBarDraw.setAlpha(1.0f);
                    containerBottomBarSelection.setAlpha(1.0f);
                    containerBottomBarFullscreenMode.setAlpha(1.0f);

                    for (int i = 0; i < containerBottomBarDraw.getChildCount(); i++) {
                        View child = containerBottomBarDraw.getChildAt(i);
                        child.setEnabled(true);
                    }

                    for (int i = 0; i < containerBottomBarSelection.getChildCount(); i++) {
                        View child = containerBottomBarSelection.getChildAt(i);
                        child.setEnabled(true);
                    }

                    for (int i = 0; i < containerBottomBarFullscreenMode.getChildCount(); i++) {
                        View child = containerBottomBarFullscreenMode.getChildAt(i);
                        child.setEnabled(true);
                    }

                    fabMenu.setVisibility(View.VISIBLE);
                    findViewById(R.id.buttonNewPagePanelPages).setVisibility(View.VISIBLE);
                    findViewById(R.id.buttonCopyPagePanelPages).setVisibility(View.VISIBLE);
                    findViewById(R.id.buttonDeletePagePanelPages).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Queues a task that parks the single worker on the monitor until unlockServer() notifies it,
     * so server events submitted after this wait behind it. An interrupt also ends the wait,
     * because the exception is swallowed.
     */
    private void lockServer() {
        queueServerEvents.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (lockQueueServerEvents) {
                    try {
                        lockQueueServerEvents.wait();
                    } catch (Exception ignore) {}
                }
            }
        });
    }

    private void unlockServer() {
        // notifyAll() must be called while holding the monitor, otherwise it throws
        // IllegalMonitorStateException.
        synchronized (lockQueueServerEvents) {
            try {
                lockQueueServerEvents.notifyAll();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Online, the server event queue stays held from the request until this page has rendered or
     * the request fails. Offline, a local one-page note is rendered instead.
     */
    private synchronized void loadAndRenderPageItem(final String pageKey, Runnable onSuccess) {
        if (!ConnectionManager.isOffline()) {
            lockServer();
            showProgress();
            CommunicationsCenter.getInstance().invokeRetrievePageData(pageKey, new EventGetData() {
                @Override
                public void onComplete(LinkedTreeMap data) {
                    runOnUiThread(() -> {
                        if (data != null && !data.isEmpty()) {
                            // Clears the current page before the new data is applied, so elements
                            // of the previous page are not kept.
                            whiteboardManager.destroy();
                            whiteboardManager.updatePageData(pageKey, data, () -> {
                                LogUtil.d("WhiteboardActivity", "loadAndRenderPageItem() -> renderPage() with page: " + pageKey);
                                hideProgress();
                                whiteboardManager.refreshCanvas();
                                filterListMeetingDocument();
                                refreshFileManager();
                                unlockServer();

                                LogUtil.d("WhiteboardActivity", "loadAndRenderPageItem() - WEBCONFERENCE IS ACTIVE: " + whiteboardManager.isWebConferenceActive());
                                WebConferenceManager.INSTANCE.parseWebConferenceStatus(instance, whiteboardManager, whiteboardManager.isWebConferenceActive(), null, null, true);

                                onSuccess.run();
                            });
                        }
                        else {
                            Log.d("WhiteboardActivity", "loadAndRenderPageItem() -> DATA RETRIEVED FROM invokeRetrievePageData WAS NULL OR EMPTY");
                        }
                    });
                }

                @Override
                public void onError(Throwable error) {
                    hideProgress();
                    showError(error);
                    unlockServer();
                }
            }, true);
        }
        else {
            // The local note is built only once; later calls reuse it. The layout is one item
            // whose selected page is Page0, sized to the real screen size, with a white background
            // and grid type 0.
            if (myNoteItems == null) {
                myNoteItems = new LinkedTreeMap();

                LinkedTreeMap item = new LinkedTreeMap();
                myNoteItems.put("Item1", item);
                item.put("SelectedPageKey", "Page0");
                LinkedTreeMap pages = new LinkedTreeMap();
                item.put("Pages", pages);
                LinkedTreeMap page = new LinkedTreeMap();
                pages.put("Page0", page);

                Point size = UtilUi.getRealSize(this);

                page.put("Size", String.format(Locale.getDefault(), "%d,%d", size.x, size.y));
                page.put("Background", "#ffffff");
                // Stored as a double, the type Gson uses for numbers in a LinkedTreeMap.
                page.put("GridType", 0.0);
            }

            refreshMyNote();
        }
    }

    private synchronized void loadAndRenderSelectedPage() {
        // A no-op callback keeps callers from passing null.
        loadAndRenderSelectedPage(() -> {});
    }

    /**
     * Like loadAndRenderPageItem, but the server chooses the selected page. Afterwards the pages
     * list is reloaded from the whiteboard data, and onSuccess runs in both modes when it is not
     * null.
     */
    private synchronized void loadAndRenderSelectedPage(Runnable onSuccess) {
        if (!ConnectionManager.isOffline()) {
            lockServer();
            showProgress();
            CommunicationsCenter.getInstance().invokeGetWhiteboardData(new EventGetData() {
                @Override
                public void onComplete(LinkedTreeMap data) {
                    runOnUiThread(() -> {
                        whiteboardManager.destroy();

                        whiteboardManager.renderSelectedPage(data,() -> {
                            hideProgress();
                            whiteboardManager.refreshCanvas();
                            filterListMeetingDocument();
                            refreshFileManager();
                            unlockServer();

                            WebConferenceManager.INSTANCE.parseWebConferenceStatus(instance, whiteboardManager, whiteboardManager.isWebConferenceActive(), null, null, true);

                            loadPagesFromWhiteboardData();

                            if (onSuccess != null) {
                                onSuccess.run();
                            }
                        });
                    });
                }

                @Override
                public void onError(Throwable error) {
                    hideProgress();
                    showError(error);
                    unlockServer();
                }
            });
        }
        else {
            if (myNoteItems == null) {
                myNoteItems = new LinkedTreeMap();

                LinkedTreeMap item = new LinkedTreeMap();
                myNoteItems.put("Item1", item);
                item.put("SelectedPageKey", "Page0");
                LinkedTreeMap pages = new LinkedTreeMap();
                item.put("Pages", pages);
                LinkedTreeMap page = new LinkedTreeMap();
                pages.put("Page0", page);

                Point size = UtilUi.getRealSize(this);

                page.put("Size", String.format(Locale.getDefault(), "%d,%d", size.x, size.y));
                page.put("Background", "#ffffff");
                page.put("GridType", 0.0);
            }

            refreshMyNote();

            if (onSuccess != null) {
                onSuccess.run();
            }
        }
    }

}

/*
 * Runs a meeting's shared whiteboard screen. It binds the canvas, panels and toolbars, then hands
 * them to a WhiteboardManager that holds page and element state, and keeps that state in step with
 * the server through CommunicationsCenter. When started offline, it works from a page map built
 * here instead. Incoming server events run one at a time on a single-worker executor, and each
 * online call of the two load-and-render methods first queues a blocking task that holds later
 * events back until the reload's callback releases it. Most user actions (tools, files, photos,
 * text and notes, paging or editing elements, page create, clone and delete, screenshots, PDF
 * recap export) ask the server first and change local state only in its success callback. A
 * Bluetooth pen, ultrasonic and QR sharing of the meeting link, and an embedded Jitsi conference
 * fragment hang off the same screen.
 */
package com.norronix.workspace.ui.activities;

import android.arch.lifecycle.MutableLiveData;
import android.content.SharedPreferences;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.gson.internal.LinkedTreeMap;
import com.norronix.workspace.R;
import com.norronix.workspace.core.WhiteboardManager;
import com.norronix.workspace.device.EventPen;
import com.norronix.workspace.model.MeetingDocument;
import com.norronix.workspace.network.services.model.UserBean;
import com.norronix.workspace.ui.adapters.FileManagerAdapter;
import com.norronix.workspace.ui.adapters.PagesAdapter;
import com.norronix.workspace.ui.adapters.UsersAdapter;
import com.norronix.workspace.ui.webconference.JitsiFragment;
import com.norronix.workspace.ui.widgets.CustomZoomLayout;
import com.norronix.workspace.ui.widgets.InterceptTouchFrameLayout;

import io.antmedia.webrtcandroidframework.apprtc.CallFragment;
import io.chirp.connect.ChirpConnect;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.jitsi.meet.sdk.JitsiMeetActivityInterface;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.DragEvent;
import butterknife.ButterKnife;
import com.norronix.workspace.BuildConfig;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.core.SessionManager;
import com.norronix.workspace.login.MainSingleton;
import com.norronix.workspace.login.model.MItem1;
import com.norronix.workspace.model.ElementInfo;
import com.norronix.workspace.model.ElementState;
import com.norronix.workspace.model.MeetingUser;
import com.norronix.workspace.model.Role;
import com.norronix.workspace.model.RunAction;
import com.norronix.workspace.model.StrokeData;
import com.norronix.workspace.network.CommunicationsCenter;
import com.norronix.workspace.network.events.EventHubConnectionV1;
import com.norronix.workspace.network.events.EventHubConnectionV2;
import com.norronix.workspace.ui.factory.elements.ElementLayout;
import com.norronix.workspace.ui.factory.elements.ElementType;
import com.norronix.workspace.ui.webconference.WebConferenceManager;
import com.norronix.workspace.ui.widgets.SpacesItemDecoration;
import com.norronix.workspace.utils.LogUtil;
import com.norronix.workspace.utils.UtilUi;
import java.util.Map;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.design.widget.Snackbar;
import android.util.Log;
import com.norronix.workspace.model.ManipulationData;
import com.norronix.workspace.network.EventGetData;
import com.norronix.workspace.network.EventResult;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import java.io.File;
import java.util.Locale;
import java.util.UUID;
import butterknife.OnClick;
import com.norronix.workspace.core.EventRender;
import com.norronix.workspace.device.PenManager;
import com.norronix.workspace.ui.adapters.ColorSpinnerAdapter;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import com.google.gson.reflect.TypeToken;
import com.norronix.workspace.core.DataStore;
import com.norronix.workspace.device.EventDeviceDisconnect;
import com.norronix.workspace.device.EventSearch;
import com.norronix.workspace.device.PenDevice;
import com.norronix.workspace.utils.LoginMeetingUtil;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.norronix.workspace.core.PdfManager;
import com.norronix.workspace.device.EventDeviceConnection;
import com.norronix.workspace.device.EventInit;
import com.norronix.workspace.device.Meeting;
import com.norronix.workspace.ui.dialog.DialogListDevices;
import com.norronix.workspace.utils.PrintUtil;
import com.norronix.workspace.utils.UltrasonicPairingUtil;
import io.chirp.connect.models.ChirpError;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Date;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.norronix.workspace.core.FileServiceManager;
import com.norronix.workspace.core.OnFileServiceEvent;
import com.norronix.workspace.utils.FileUtil;
import com.norronix.workspace.utils.ImageUtil;
import com.norronix.workspace.utils.SupportFileUtils;
import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;
import android.provider.MediaStore;
import android.widget.RelativeLayout;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.norronix.workspace.ui.dialog.DialogEditText;
import com.norronix.workspace.ui.dialog.PlayerDialogFragment;
import com.norronix.workspace.ui.widgets.OnSwipeTouchListener;
import com.facebook.react.modules.core.PermissionListener;
import com.norronix.workspace.model.Page;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import com.github.signalr4j.client.Action;
import org.jitsi.meet.sdk.JitsiMeetActivityDelegate;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.webrtc.RendererCommon;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class WhiteboardActivity extends BaseActivity implements EventPen, JitsiMeetActivityInterface, PagesAdapter.PagesAdapterListener, CallFragment.OnCallEvents {

    /**
     * Intent extra key read in onCreate. When true, ConnectionManager is put offline and given
     * write access, and every page load builds and renders the local page map instead of asking
     * the server.
     */
    public static final String OFFLINE = "OFFLINE";

    private static final String TAG = "WhiteboardActivity";
    /**
     * Activity-result codes for capture and file picking. Each _DIRECT variant tells
     * onActivityResult to place the upload straight on the page; the plain code only adds it to
     * the file manager (see uploadFile).
     */
    private static final int REQUEST_IMAGE_CAPTURE = 203;
    private static final int REQUEST_VIDEO_CAPTURE = 204;
    private static final int REQUEST_IMAGE_CAPTURE_DIRECT = 205;
    private static final int REQUEST_VIDEO_CAPTURE_DIRECT = 206;
    private static final int FILE_SEARCH_REQUEST_CODE = 200;
    private static final int FILE_SEARCH_REQUEST_CODE_DIRECT = 201;
    /**
     * BT_ENABLE_REQUEST_CODE is matched only in onActivityResult and
     * PERMISSIONS_REQUEST_EXPORT_PDF only in onRequestPermissionsResult. Those are separate
     * callbacks, so the shared value 101 does not mix the two up.
     */
    private static final int BT_ENABLE_REQUEST_CODE = 101;
    private static final int PERMISSIONS_REQUEST_EXPORT_PDF = 101;
    /**
     * Permission request codes. onRequestPermissionsResult maps each code back to the action that
     * was waiting for the grant, and the _DIRECT codes repeat the capture with direct placement.
     */
    private static final int PERMISSIONS_REQUEST_BT = 102;
    private static final int PERMISSIONS_REQUEST_CAMERA_IMAGE = 103;
    private static final int PERMISSIONS_REQUEST_CAMERA_VIDEO = 104;
    private static final int PERMISSIONS_REQUEST_CAMERA_IMAGE_DIRECT = 105;
    private static final int PERMISSIONS_REQUEST_CAMERA_VIDEO_DIRECT = 106;
    private static final int PERMISSIONS_REQUEST_RECAP = 107;
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 110;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 111;

    /**
     * Holds the element views, plus the temporary add-text field and the screenshot selection
     * layer while those tools are active. Drops are taken by canvasWorkspaceElements, not by this
     * container.
     */
    @BindView(R.id.containerWorkspaceElements)
    FrameLayout containerWorkspaceElements;

    @BindView(R.id.containerMain)
    ConstraintLayout containerMain;

    /**
     * The view that is captured for screenshots, page thumbs, printing and every page of the
     * exported PDF, so what it shows at capture time is what ends up in those files.
     */
    @BindView(R.id.containerWorkspace)
    FrameLayout containerWorkspace;

    @BindView(R.id.containerPanelOptions)
    View containerPanelOptions;

    @BindView(R.id.containerButtonPagesPanel)
    View containerButtonPagesPanel;

    // right bars
    @BindView(R.id.containerRightBarUsers)
    View containerRightBarUsers;

    @BindView(R.id.containerRightBarFileManager)
    View containerRightBarFileManager;

    /**
     * Reference to this activity for calls made from anonymous listeners and lambdas that run on
     * other threads, such as the WebConferenceManager calls in server callbacks.
     */
    private WhiteboardActivity instance;
    /**
     * Bound to listMeetingDocument, so it shows whatever filterListMeetingDocument last copied
     * into that list once refreshFileManager notifies it.
     */
    private FileManagerAdapter fileManagerAdapter;

    @BindView(R.id.menuFileManager)
    View menuFileManager;

    @BindView(R.id.buttonDocumentsFileManager)
    TextView buttonDocumentsFileManager;

    @BindView(R.id.buttonScreenshotsFileManager)
    TextView buttonScreenshotsFileManager;

    @BindView(R.id.recyclerFileManager)
    RecyclerView recyclerFileManager;
    /**
     * Offline page data. It is created lazily by the first offline load with a single page, Page0,
     * and then reused, so later offline reloads render the same map again.
     */
    private LinkedTreeMap myNoteItems = null;
    /**
     * Filtered copy of the manager's documents shown in the file manager. It is cleared and
     * refilled in place, so the adapter keeps pointing at the same list object.
     */
    private final List<MeetingDocument> listMeetingDocument = new ArrayList<>();

    /**
     * Users shown in the people panel. Each fetch replaces the whole list and then notifies
     * usersAdapter on the UI thread.
     */
    private final List<UserBean> listUsers = new ArrayList<>();

    /**
     * Thumbnail list of pages. loadPagesFromWhiteboardData reconciles its keys with the manager's
     * page map after every full render.
     */
    private PagesAdapter pagesAdapter;

    private UsersAdapter usersAdapter;

    /**
     * true shows documents whose folder is Documents, false those in Screenshots, matched without
     * regard to case. The two file-manager tab buttons switch it.
     */
    private boolean filterFilemanagerDocuments = true;

    // jitsi
    @BindView(R.id.webConferenceWrapper)
    InterceptTouchFrameLayout webConferenceWrapper;
    /**
     * Non-null while a conference fragment is attached. The options menu uses it to choose between
     * the open and close titles, and resetJitsiView clears it.
     */
    private JitsiFragment jitsiFragmentInstance;
    /**
     * Layout params of the conference wrapper as inflated, captured before any fragment is
     * attached and passed to each new JitsiFragment.
     */
    private ViewGroup.LayoutParams webConferenceWrapperPipParams;

    // buttons
    @BindView(R.id.fabMenu)
    FloatingActionsMenu fabMenu;

    @BindView(R.id.buttonPageElement)
    ImageView buttonPageElement;

    @BindView(R.id.buttonPageFullscreen)
    View buttonPageFullscreen;

    @BindView(R.id.buttonEditElement)
    View buttonEditElement;

    @BindView(R.id.buttonEditFullscreen)
    View buttonEditFullscreen;

    @BindView(R.id.buttonPlayElement)
    View buttonPlayElement;

    @BindView(R.id.buttonStopElement)
    View buttonStopElement;

    // panels
    @BindView(R.id.containerBottomBarDraw)
    ConstraintLayout containerBottomBarDraw;

    @BindView(R.id.containerBottomBarSelection)
    ConstraintLayout containerBottomBarSelection;

    @BindView(R.id.containerBottomBarFullscreenMode)
    ConstraintLayout containerBottomBarFullscreenMode;

    @BindView(R.id.seekbarStroke)
    SeekBar seekBarStroke;

    @BindView(R.id.spinnerColorSelected)
    Spinner spinnerColorSelected;

    @BindView(R.id.containerPanelPages)
    View containerPanelPages;

    @BindView(R.id.containerPanelShare)
    View containerPanelShare;

    @BindView(R.id.flash)
    View flash;

    private boolean offline = false;

    /**
     * Set before the first disconnect, so that onDestroy and gotoHomeAndExit together start
     * disconnectSafely no more than once for this activity.
     */
    private boolean isDisconnecting = false;
    private long skipTimer = 0L;

    /**
     * Half-transparent rectangle that follows the screenshot-selection drag. onBackPressed removes
     * it from the elements container.
     */
    private View layerForScreenshotSelectionTool;

    /**
     * Ultrasonic sender. It is created on the first share, stopped in onPause, closed and dropped
     * in onStop, and restarted in onResume only if it still exists.
     */
    ChirpConnect chirpConnect;

    @BindView(R.id.scrollViewContainer)
    CustomZoomLayout zoomlayout;

    @BindView(R.id.canvasWorkspace)
    ImageView canvasWorkspace;

    @BindView(R.id.canvasWorkspaceHighlight)
    ImageView canvasWorkspaceHighlight;

    @BindView(R.id.canvasWorkspaceElements)
    ImageView canvasWorkspaceElements;

    @BindView(R.id.recyclerPages)
    RecyclerView recyclerPages;

    @BindView(R.id.recyclerUsers)
    RecyclerView recyclerUsers;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * The DB_KEYS preferences. They are read for the unique-PIN flag in onCreate and for whether
     * the share-link menu item is shown.
     */
    SharedPreferences sharedPreferences;

    @BindView(R.id.buttonCopyElement)
    ImageView buttonCopyElement;

    /**
     * Inline field of the add-text tool. The reference is kept after the field leaves the layout,
     * so calculateElementInfoFromDrag can measure the text when the uploaded .txt element is
     * placed.
     */
    private EditText editTextForAddTextTool;

    /**
     * Owns page data, element views, tools and selection. Almost every method here delegates to
     * it, so it must be initialized in onCreate before any listener or load can use it.
     */
    private WhiteboardManager whiteboardManager;

    /**
     * Static, so it is shared by every instance of this activity. With an unbounded
     * LinkedBlockingQueue, a ThreadPoolExecutor never starts more than its core size of threads,
     * so tasks run one at a time on one worker in submit order. The maximum of 100 and the 10 ms
     * keep-alive therefore never come into play. lockServer relies on this single worker to hold
     * later events back.
     */
    private static ExecutorService queueServerEvents = new ThreadPoolExecutor(1, 100, 10L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue());

    /**
     * Monitor for serverUnlocks. The lock task waits on it and unlockServer notifies on it.
     */
    private final Object lockQueueServerEvents = new Object();

    /**
     * unlockServer() calls that no lock task has taken yet; guarded by lockQueueServerEvents.
     */
    private int serverUnlocks = 0;

    private MutableLiveData<Boolean> isJitsiViewFullScreen = new MutableLiveData<>();

    /**
     * Touch-down point of the screenshot drag. The selection's width and height are measured from
     * this point on each later touch event.
     */
    private float startXscreenshot = 0, startYscreenshot = 0;

    /**
     * Builds the screen in an order the later steps depend on: views are bound before the manager
     * receives them, the offline flag reaches ConnectionManager before any load checks it, and the
     * event listener and adapters exist before the first loadAndRenderSelectedPage, whose
     * callbacks use them.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whiteboard);
        ButterKnife.bind(this);

        //region VARIABLES
        this.instance = this;
        // Initialize PIP layout params
        this.webConferenceWrapperPipParams = this.webConferenceWrapper.getLayoutParams();

        // Private preference file shared with other screens of the app, read here before the share
        // panel is filled.
        sharedPreferences =
                getContext().getSharedPreferences("DB_KEYS", Context.MODE_PRIVATE);

        // Offline sessions can always write. Online, write access is left as ConnectionManager
        // already has it, and the role events later change it.
        this.offline = getIntent().getBooleanExtra(OFFLINE, false);
        ConnectionManager.setOffline(this.offline);
        if(this.offline) ConnectionManager.setCanWrite(true);
        //endregion

        //region METHODS
        updateTitle();

        // The home indicator is shown as a close icon, and onSupportNavigateUp routes it to the
        // same exit logic as the back key.
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        //endregion

        //region ON TOUCH LISTENERS
        containerRightBarFileManager.setOnTouchListener(null);
        containerRightBarUsers.setOnTouchListener(null);
        containerPanelPages.setOnTouchListener(null);
        containerPanelShare.setOnTouchListener(null);
        containerPanelOptions.setOnTouchListener(null);
        //endregion

        //---------------------------------------------------------------------------------------------------------------------------
        //INITIALIZE MANAGER
        //---------------------------------------------------------------------------------------------------------------------------

        whiteboardManager = new WhiteboardManager();
        whiteboardManager.initialize(this, zoomlayout,
                containerWorkspace, canvasWorkspace, containerWorkspaceElements,
                canvasWorkspaceHighlight, canvasWorkspaceElements,
                spinnerColorSelected, seekBarStroke, fabMenu,
                buttonPageElement, buttonCopyElement, buttonPlayElement, buttonEditElement, buttonStopElement,
                containerBottomBarSelection);

        // Share details are filled only when the host-meeting response carries a shared link.
        // Otherwise the share panel keeps its layout text, and the manager's share URL, id, PIN
        // and link are not set here.
        if (MainSingleton.getInstance().hostMeetingResponse != null && MainSingleton.getInstance().hostMeetingResponse.getMItem1() != null && MainSingleton.getInstance().hostMeetingResponse.getMItem1().getSharedLink() != null) {
            MItem1 mItem1 = MainSingleton.getInstance().hostMeetingResponse.getMItem1();
            whiteboardManager.setShareUrl(mItem1.getSharableUrl());
            whiteboardManager.setShareId(mItem1.getShortId());

            //Getting if the uniquepin is active
            boolean isModeratorPinActive = sharedPreferences.getBoolean(Configuration.UNIQUEPIN, false);
            // With the unique-PIN preference on, the client PIN is shown and shared; with it off,
            // the moderator PIN is shown and shared. QR and ultrasonic sharing read the same value
            // back from the manager.
            whiteboardManager.setSharePIN(isModeratorPinActive ? mItem1.getClientPin() : mItem1.getModeratorPin());
            whiteboardManager.setShareLink(mItem1.getSharedLink());

            TextView urlValue = containerPanelShare.findViewById(R.id.panel_share_url_value);
            urlValue.setText(whiteboardManager.getShareUrl());

            TextView idValue = containerPanelShare.findViewById(R.id.panel_share_id_value);
            idValue.setText(whiteboardManager.getShareId());

            TextView pinValue = containerPanelShare.findViewById(R.id.panel_share_pin_value);
            pinValue.setText(whiteboardManager.getSharePIN());

        }
        // Buttons and pencils pair by index: buttonPen0 is the pen, 1 the brush, 2 the highlighter
        // and 3 the eraser. A click moves the stroke bar to that pencil's minimum width and
        // selects the pencil. It then greys every button before darkening the clicked one, so
        // exactly one button looks active.
        final WhiteboardManager.Pencil[] pencils =
                new WhiteboardManager.Pencil[]{WhiteboardManager.Pencil.PENCIL_PEN, WhiteboardManager.Pencil.PENCIL_BRUSH,
                        WhiteboardManager.Pencil.PENCIL_HIGHLIGHTER, WhiteboardManager.Pencil.ERASE};
        int[] ids =
                new int[]{R.id.buttonPen0, R.id.buttonPen1, R.id.buttonPen2, R.id.buttonPen3};
        final ImageView[] viewPencil = new ImageView[ids.length];
        for(int i = 0; i < ids.length; i++) {
            final int index = i;
            viewPencil[i] = findViewById(ids[i]);
            viewPencil[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    seekBarStroke.setProgress(pencils[index].getStrokeMinWidth());
                    whiteboardManager.setSelectedPencil(pencils[index]);
                    for(ImageView iv : viewPencil) {
                        ImageViewCompat.setImageTintList(iv,
                                ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(),
                                        R.color.inactive)));
                    }
                    ImageViewCompat.setImageTintList(viewPencil[index],
                            ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(),
                                    R.color.grey_900)));
                }
            });
        }

        // Protocol version 2 delivers fine-grained events that are applied one by one. Any other
        // version delivers coarse events, most of which reload the whole selected page from the
        // server.
        if(Configuration.PROTOCOL_VERSION == CommunicationsCenter.VERSION_2) {

            CommunicationsCenter.getInstance().setOnEventsListener(new EventHubConnectionV2() {

                @Override
                public void onError(Throwable error) {
                    showError(error);
                }

                // A server disconnect ends the meeting for this client. A dialog that cannot be
                // cancelled offers a recap, and either answer leaves the whiteboard.
                @Override
                public void onDisconnected() {
                    askCreateRecapAndExit();
                }

                // Draw, background, grid, element add/update/delete, file and action events go
                // through queueServerEvents. They are applied in arrival order and wait behind any
                // reload whose lock task is still holding the worker.
                @Override
                public void onOnPageDraw(final String pageKey, final StrokeData data, MeetingUser user, String timestamp) {
                    queueServerEvents.submit(new Runnable() {
                        @Override
                        public void run() {
                            whiteboardManager.drawn(pageKey, data);
                        }
                    });
                }

                @Override
                public void onOnSetPageBackground(final String pageKey, final String hexColor, MeetingUser user, String timestamp) {
                    queueServerEvents.submit(new Runnable() {
                        @Override
                        public void run() {
                            whiteboardManager.setPageBackground(pageKey, hexColor, user, timestamp);
                        }
                    });
                }

                @Override
                public void onSetPageGridType(final String pageKey, final Double gridType, MeetingUser user, String timestamp) {
                    queueServerEvents.submit(new Runnable() {
                        @Override
                        public void run() {
                            whiteboardManager.setPageGridType(pageKey, gridType, user, timestamp);
                        }
                    });
                }

                @Override
                public void onOnAddElementToPage(final String pageKey, final ElementInfo element, MeetingUser user, String timestamp) {
                    queueServerEvents.submit(new Runnable() {
                        @Override
                        public void run() {
                            whiteboardManager.addElementToPage(pageKey, element, user, timestamp);
                        }
                    });
                }

                // Runs on the worker. An event whose element key is not in the manager's element
                // map, or that arrives while the map is null, is dropped before any update.
                @Override
                public void onOnUpdatePageElement(final String pageKey, final String elementKey, final ElementState state, MeetingUser user, String serverTimestamp) {
                    queueServerEvents.submit(() -> {

                        //Checking if the element exists
                        Map<String, ElementLayout> elementsList = whiteboardManager.getElementsList();
                        if(elementsList == null) return;
                        if(!elementsList.containsKey(elementKey)) return;

                        ElementLayout elementLayout = elementsList.get(elementKey);

                        whiteboardManager.updatePageElement(elementKey, state, user);

                        // Cover case when PDF goes in/out fullscreen
                        if(elementLayout != null && elementLayout.getElementType() == ElementType.PDF) {

                            // Only PDF elements change the screen layout when fullscreen changes.
                            // The comparison uses the layout's state as read after the update
                            // against the state carried by the event.
                            ElementState oldState = elementLayout.getElementState();
                            boolean oldIsFullscreen = oldState != null && oldState.getInFullscreen();
                            boolean newIsFullscreen = state != null && state.getInFullscreen();

                            LogUtil.d("WhiteboardActivity", "onOnUpdatePageElement() - WAS Fullscreen? " + oldIsFullscreen);
                            LogUtil.d("WhiteboardActivity", "onOnUpdatePageElement() - IS Fullscreen? " + newIsFullscreen);

                            // The paging and edit flags are read on the worker now. The delayed UI
                            // step therefore acts on the modes as they were when the event was
                            // processed, not 200 ms later.
                            final boolean wasPaging = whiteboardManager.isElementPaging();
                            final boolean wasEdit = whiteboardManager.isElementEdit();

                            // Entering fullscreen: after 200 ms on the main thread, paging is run
                            // with updateOtherClients false, because this change already came from
                            // the server. The menu is then rebuilt.
                            if(!oldIsFullscreen && newIsFullscreen) {

                                new Handler(getMainLooper()).postDelayed(() -> {
                                    LogUtil.d("WhiteboardActivity", "onOnUpdatePageElement() - GOING FULLSCREEN - paging: " + wasPaging + " - edit: " + wasEdit);
                                    pagingElement(false);
                                    invalidateOptionsMenu();
                                }, 200);

                            }

                            // Leaving fullscreen: after 200 ms, paging and edit are run again
                            // locally for whichever was on, the fullscreen bar is hidden and the
                            // menu is rebuilt.
                            if(oldIsFullscreen && !newIsFullscreen) {

                                new Handler(getMainLooper()).postDelayed(() -> {

                                    LogUtil.d("WhiteboardActivity", "onOnUpdatePageElement() - RETURNING FROM FULLSCREEN - paging: " + wasPaging + " - edit: " + wasEdit);

                                    if(wasPaging) pagingElement(false);
                                    if(wasEdit) editElement(false);
                                    showFullscreenContainer(false);
                                    invalidateOptionsMenu();

                                }, 200);

                            }

                        }

                    });
                }

                @Override
                public void onOnDeleteElementFromPage(final String pageKey, final String elementKey, MeetingUser user, String timestamp) {
                    queueServerEvents.submit(new Runnable() {
                        @Override
                        public void run() {
                            whiteboardManager.deleteElementFromPage(pageKey, elementKey, user, timestamp);
                        }
                    });
                }

                @Override
                public void onSetPageElementFiles(final String pageKey, final String elementKey, final String fileId, final String pdfFileId) {
                    // The worker only posts the real work to the main thread, 500 ms later. Queue
                    // order therefore governs when the post is made, not when setPageElementFiles
                    // runs. The final 0 is passed as the element's current index.
                    queueServerEvents.submit(() -> {
                        new Handler(Looper.getMainLooper()).postDelayed(() ->
                                        whiteboardManager.setPageElementFiles(pageKey, elementKey, fileId, pdfFileId, 0),
                                500);
                    });
                }

                // Not queued. The key is set at once and a full reload follows; that reload itself
                // queues a lock task ahead of any later events.
                @Override
                public void onSelectPage(final String pageKey, MeetingUser user, String timestamp) {
                    whiteboardManager.setSelectedPageKey(pageKey);
                    loadAndRenderSelectedPage();
                }

                @Override
                public void onDeletePage(final String pageKey, MeetingUser user, String timestamp) {
                    // Runs on the UI thread because it changes the adapter. The page is dropped
                    // from both the adapter and the manager's page map before the reload, so the
                    // list and the data agree.
                    runOnUiThread(() -> {
                        pagesAdapter.removePage(pageKey);
                        LogUtil.d("WhiteboardActivity", "Remove page " + pageKey + " from adapter");

                        LinkedTreeMap pages = whiteboardManager.getPages();
                        if(pages != null && pages.containsKey(pageKey)) {
                            pages.remove(pageKey);
                            LogUtil.d("WhiteboardActivity", "Remove page " + pageKey + " from whiteboard data");
                        }

                        loadAndRenderSelectedPage();
                    });
                }

                @Override
                public void onClearPage(String pageKey, MeetingUser user, String timestamp) {
                    loadAndRenderSelectedPage();
                }

                @Override
                public void onClonePage(String pageKey, String newPageKey, MeetingUser user, String timestamp) {
                    loadAndRenderSelectedPage();
                }

                @Override
                public void onSetPageThumb(String pageKey, String fileId, MeetingUser user, String timestamp) {
                    LogUtil.d("WhiteboardActivity", "ON SET PAGE THUMB\n" + pageKey + "\n" + fileId + "\n" + user + "\n" + timestamp);
                    manageReceivedPageThumb(pageKey, fileId);
                }

                // A role change can alter this user's write access, so the menu and the bottom
                // bars are rebuilt after the manager records it.
                @Override
                public void onAddRoleToUsers(String[] userUniqueIds, String roleName, String timestamp) {
                    whiteboardManager.addRoleToUsers(userUniqueIds, roleName, timestamp);
                    invalidateOptionsMenu();
                    updateBar();
                }

                @Override
                public void onRemoveRoleFromUsers(String[] userUniqueIds, String roleName, String timestamp) {
                    whiteboardManager.removeRoleFromUsers(userUniqueIds, roleName, timestamp);
                    invalidateOptionsMenu();
                    updateBar();
                }

                // Each document event rebuilds the filtered list from the manager's documents,
                // then notifies the file grid on the UI thread.
                @Override
                public void onAddDocument(String name, String folderName, MeetingUser user, String timestamp) {
                    whiteboardManager.addDocument(name, folderName, user, timestamp);
                    filterListMeetingDocument();
                    refreshFileManager();
                }

                @Override
                public void onSetDocumentFile(String name, String folderName, String fileId, MeetingUser user, String timestamp) {
                    whiteboardManager.setDocumentFile(name, folderName, fileId, user);
                    filterListMeetingDocument();
                    refreshFileManager();
                }

                @Override
                public void onDeleteDocument(String name, String folderName, MeetingUser user, String timestamp) {
                    whiteboardManager.deleteDocument(name, folderName, user, timestamp);
                    filterListMeetingDocument();
                    refreshFileManager();
                }

                @Override
                public void onRunAction(final String pageKey, final RunAction action, String timestamp) {

                    queueServerEvents.submit(new Runnable() {
                        @Override
                        public void run() {
                            whiteboardManager.runAction(pageKey, action);
                        }
                    });

                }

                // Ignored when the build has web conference disabled. Otherwise it is parsed on
                // the worker, in order with the other queued events.
                @Override
                public void onSetWebConferenceStatus(Boolean webConferenceState, MeetingUser user, String timestamp) {
                    if(BuildConfig.enable_webconference) {
                        queueServerEvents.submit(() -> {
                            WebConferenceManager.INSTANCE.parseWebConferenceStatus(instance, whiteboardManager, webConferenceState, user, timestamp, true);
                        });
                    }
                }
            });

        } else {

            // Version 1 applies strokes directly. Every other change reloads the whole selected
            // page from the server.
            CommunicationsCenter.getInstance().setOnEventsListener(new EventHubConnectionV1() {

                @Override
                public void onError(Throwable error) {
                    showError(error);
                }

                @Override
                public void onDisconnected() {
                    askCreateRecapAndExit();
                }

                @Override
                public void onPageElementAdded(String pageId, LinkedTreeMap element) {
                    loadAndRenderSelectedPage();
                }

                @Override
                public void onPageElementRemoved(String pageId, String elementId) {
                    loadAndRenderSelectedPage();
                }

                @Override
                public void onPageElementUpdated(String pageId, String elementId, LinkedTreeMap elementState) {
                    loadAndRenderSelectedPage();
                }

                @Override
                public void onWhiteboardDrawn(String pageId, StrokeData data) {
                    whiteboardManager.drawn(pageId, data);
                }

                @Override
                public void onWhiteboardInksCleared(String pageId) {
                    loadAndRenderSelectedPage();
                }

                @Override
                public void onWhiteboardBackgroundSet(String pageId, String color, Integer style) {
                    loadAndRenderSelectedPage();
                }

                @Override
                public void onWhiteboardPageSelected(String pageId) {
                    loadAndRenderSelectedPage();
                }

                @Override
                public void onWhiteboardPageDeleted(String pageId) {
                    loadAndRenderSelectedPage();
                }

                @Override
                public void onWhiteboardPageCloned(String pageId, String clonedPageId) {
                    loadAndRenderSelectedPage();
                }

                @Override
                public void onWhiteboardCleared(String pageId) {
                    loadAndRenderSelectedPage();
                }
            });
        }
        //---------------------------------------------------------------------------------------------------------------------------
        //---------------------------------------------------------------------------------------------------------------------------
        //---------------------------------------------------------------------------------------------------------------------------

        //---------------------------------------------------------------------------------------------------------------------------
        // ADAPTERS INITIALIZATION
        //---------------------------------------------------------------------------------------------------------------------------

        // main file manager
        fileManagerAdapter = new FileManagerAdapter(this, this.listMeetingDocument);
        // Two-column grid with 4 dp spacing between document tiles.
        recyclerFileManager.addItemDecoration(new SpacesItemDecoration(UtilUi.dpToPx(4)));
        recyclerFileManager.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerFileManager.setAdapter(fileManagerAdapter);
        // Returning true for every drag event makes the grid accept drags, including drops on it,
        // which do nothing here.
        recyclerFileManager.setOnDragListener(new View.OnDragListener() {
            public boolean onDrag(View view, DragEvent event) {
                return true;
            }
        });

        // users list
        usersAdapter = new UsersAdapter(this, this.listUsers);
        // Tapping a user toggles that user's writer role. It takes effect only when this user is a
        // moderator, the tapped user is not a moderator, and the tapped user is not this user (ids
        // compared without regard to case).
        usersAdapter.setListener(userBean -> {
            if(userBean != null) {

                LogUtil.d("WhiteboardActivity", userBean.toString());

                // Scans all roles of the tapped user, since one user can hold both the moderator
                // and writer roles.
                boolean isUserModerator = false;
                boolean isUserWriter = false;
                List<String> userRoles = userBean.getRoles();
                for(String role : userRoles) {
                    if(Role.isModerator(role)) isUserModerator = true;
                    if(Role.isWriter(role)) isUserWriter = true;
                }

                //Only a moderator can toggle the writer role of another user who is not a moderator
                if(ConnectionManager.isModerator() && !isUserModerator &&
                !userBean.getUserUniqueId().equalsIgnoreCase(ConnectionManager.getCurrentUserId())) {
                    // The server call takes an array of ids, so the single tapped user is wrapped
                    // in one. Both outcomes refresh the menu and the user list.
                    String[] usersUniqueIds = new String[]{userBean.getUserUniqueId()};
                    if(isUserWriter) {
                        removeRoleFromUser(usersUniqueIds, Role.WRITER);
                    } else {
                        addRoleToUser(usersUniqueIds, Role.WRITER);
                    }
                }
            }
        });
        recyclerUsers.setLayoutManager(new LinearLayoutManager(this));
        recyclerUsers.setAdapter(usersAdapter);


        // page thumbs list
        pagesAdapter = new PagesAdapter(this, new ArrayList<>());
        // The pages adapter starts empty and reports page taps to onPageSelected. The first full
        // render fills it through loadPagesFromWhiteboardData.
        pagesAdapter.setListener(this);
        recyclerPages.setLayoutManager(new LinearLayoutManager(this));
        recyclerPages.setAdapter(pagesAdapter);

        // enable drag in whiteboard - handle dropping
        canvasWorkspaceElements.setOnDragListener(new View.OnDragListener() {
            public boolean onDrag(View view, DragEvent event) {
                switch (event.getAction()) {
                    // Only ACTION_DROP acts. The file panel closes and the document held by
                    // SessionManager becomes a new element centred on the drop point; it is sent
                    // to the server when online.
                    case DragEvent.ACTION_DROP: {

                        closeRightBarFileManager();

                        MeetingDocument meetingDocument = SessionManager.getInstance().getMeetingDocument();

                        ElementInfo elementInfo = calculateElementInfoFromDrag(meetingDocument, event);
                        addElementToWorkSpace(elementInfo, meetingDocument.getFileId());

                    }
                }

                return true;
            }
        });
        //---------------------------------------------------------------------------------------------------------------------------
        //---------------------------------------------------------------------------------------------------------------------------
        //---------------------------------------------------------------------------------------------------------------------------

        updateBar();
        // The colour spinner is filled and drawing made the starting tool after updateBar has set
        // the bars for the current write access.
        populateColors();
        selectDraw();

        // The menu is rebuilt after the first render because its items depend on loaded state,
        // such as the web conference join URL and whether a conference is active.
        loadAndRenderSelectedPage(() -> {
            invalidateOptionsMenu();
        });

        // Callbacks from the custom zoom layout
        whiteboardManager.setEventDoubleTap(() -> {
            // A double tap from the zoom layout toggles paging of the selected element and tells
            // other clients.
            pagingElement();
        });

        // The first selection of an element brings it to the front by raising its z-index above
        // the current maximum.
        whiteboardManager.setEventFirstSelect(() -> {
            moveFront();
        });

    }

    /**
     * Only stops the ultrasonic sender. onResume starts it again while the instance still exists.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d("WhiteboardActivity", "ON PAUSE");
        if (chirpConnect != null) {
            chirpConnect.stop();
        }
    }

    /**
     * Closes and drops the ultrasonic sender. After this, onResume has nothing to restart, and the
     * next share creates a new one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d("WhiteboardActivity", "ON STOP");
        if (chirpConnect != null) {
            chirpConnect.stop();
            chirpConnect.close();
            chirpConnect = null;
        }
    }

    /**
     * Cleanup runs after super.onDestroy. Any exception is logged and dropped so teardown does not
     * fail.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            LogUtil.d("WhiteboardActivity", "ON DESTROY, disconnecting");

            // Skipped when gotoHomeAndExit has already started the disconnect.
            if (!isDisconnecting) {
                isDisconnecting = true;
                disconnectSafely();
            }

            // Does nothing when no conference fragment is attached.
            resetJitsiView();
        }
        catch (Exception e) {
            LogUtil.d("WhiteboardActivity", "Exception during destroy: " + e);
        }
    }

    /**
     * The toolbar title stays empty except while the add-text, screenshot-selection or recap flow
     * sets its own title; this puts it back.
     */
    private void updateTitle() {
        toolbar.setTitle("");
    }

    /**
     * Builds a new element for a document. The size comes from the file type, a scale fits it on
     * the page, and the position centres it on the drop point or, with a null event, on a stepped
     * default spot. The measured width and height are also written back into meetingDocument.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("ConstantConditions")
    private ElementInfo calculateElementInfoFromDrag(MeetingDocument meetingDocument, DragEvent event) {
        ElementInfo elementInfo = new ElementInfo();
        elementInfo.setName(meetingDocument.getName());
        elementInfo.setFileId(meetingDocument.getFileId());
        elementInfo.setPdfFileId(meetingDocument.getFileId());
        elementInfo.setBackgroundColor(R.color.pencil_red);

        // Scale stays 1.0 for PDFs and text. Videos use 0.4, and other files are fitted so that
        // their longer side is 500.
        double scale = 1.0;

        // Reads the first page's size in PDF points. A size of 0 or less, or any failure while
        // opening the file, keeps the document's stored size, and the exception is ignored.
        if (meetingDocument.getName().endsWith("pdf")) {
            try (ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(Uri.fromFile(new File(getFilesDir(), meetingDocument.getFileId())), "r")) {
                PdfiumCore pdfiumCore = new PdfiumCore(getContext());
                PdfDocument pdfDocument = pdfiumCore.newDocument(fd);
                try {
                    pdfiumCore.openPage(pdfDocument, 0);

                    int width = pdfiumCore.getPageWidthPoint(pdfDocument, 0);
                    int height = pdfiumCore.getPageHeightPoint(pdfDocument, 0);

                    if (width > 0) {
                        meetingDocument.setWidth(width);
                    }

                    if (height > 0) {
                        meetingDocument.setHeight(height);
                    }
                } finally {
                    // The document is closed also when a step above fails; the file when the outer try ends.
                    pdfiumCore.closeDocument(pdfDocument);
                }
            }
            catch (Exception ignore) {
            }
        }
        else if (meetingDocument.getName().endsWith("mp4")) {
            // The stored video size is only logged. Every video is laid out as 1920x1080 at scale
            // 0.4, which is 768x432 on the page.
            int width = meetingDocument.getWidth();
            int height = meetingDocument.getHeight();

            LogUtil.d("WhiteboardActivity", "VIDEO WIDTH: " + width);
            LogUtil.d("WhiteboardActivity", "VIDEO HEIGHT: " + height);

            meetingDocument.setWidth(1920);
            meetingDocument.setHeight(1080);

            scale = 0.4;
        }
        else if (meetingDocument.getName().endsWith("txt")) {
            // Text width is the rendered bounds of the add-text field's current content (the stored
            // width if Add text was never used). Height is fixed at 80 and the scale stays 1.0.
            Rect bounds = new Rect();
            if (editTextForAddTextTool != null) {
                Paint textPaint = editTextForAddTextTool.getPaint();
                textPaint.getTextBounds(editTextForAddTextTool.getText().toString(), 0, editTextForAddTextTool.getText().toString().length(), bounds);

                meetingDocument.setWidth(bounds.width());
            }
            meetingDocument.setHeight(80);
        }
        else {
            // A 1000x800 image gets 500/1000 = 0.5 and shows as 500x400. An 800x1000 image divides
            // by its height, also giving 0.5. A square image takes the else branch and divides by
            // its height.
            if (meetingDocument.getWidth() > meetingDocument.getHeight()) {
                scale = (500 / (double)meetingDocument.getWidth());
            }
            else {
                scale = (500 / (double)meetingDocument.getHeight());
            }
        }

        LogUtil.d("WhiteboardActivity", "DOCUMENT SIZE: " + meetingDocument.getSize());
        // A document with no size string gets "300,300".
        elementInfo.setSize(meetingDocument.getSize() == null ? "300,300" :  meetingDocument.getSize());
        elementInfo.setContainerSize(whiteboardManager.getContainerSize());
        // The new element goes one z-index above the manager's last one, so it appears on top of
        // existing elements.
        elementInfo.setZIndex(whiteboardManager.getLastZIndex() + 1);
        elementInfo.setState(null);
        elementInfo.setKey(UUID.randomUUID().toString());

        ManipulationData manipulationData = new ManipulationData();
        manipulationData.setRotation(0.0);
        manipulationData.setScaleX(scale);
        manipulationData.setScaleY(scale);
        double x;
        double y;

        // Without a drop point, the element goes at (150 + 20n, 150 + 20n), where n is the number
        // of documents listed. For example, 3 documents give (210, 210). uploadFile adds the new
        // document to that list before calling, so it counts itself.
        int shift = 150;
        if (event == null) {
            shift += (whiteboardManager.getListMeetingDocument().size() * 20);
        }

        // With a drop at (600, 400) and a 1000x800 image at scale 0.5: x = 600 − 500/2 = 350 and y
        // = 400 − 400/2 = 200, which puts the image's centre under the finger.
        x = event == null ? shift : event.getX() - ((meetingDocument.getWidth() * scale) / 2);
        y = event == null ? shift : event.getY() - ((meetingDocument.getHeight() * scale) / 2);

        // A drop near the top or left edge is clamped so the element does not start off the page.
        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        // Text ignores both the drop point and the default spot and is centred on the canvas. The
        // halves are integer divisions, so a width of 201 contributes 100. This runs after the
        // clamp, so text wider than the canvas can get a negative x.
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
     * Online, the element is sent first and added locally only when the server accepts it. Its
     * file ids are then sent and set locally on the UI thread, after which onSuccess runs. A false
     * result or an error at either step shows a generic snackbar and skips the remaining steps.
     * Offline, both local steps run at once and onSuccess is never called.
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

    /**
     * Convenience overload with an onSuccess that does nothing.
     */
    private void addElementToWorkSpace(ElementInfo elementInfo, String fileId) {
        addElementToWorkSpace(elementInfo, fileId, () -> {});
    }

    /**
     * Copies from the manager's documents only those whose folder name equals Documents or
     * Screenshots, as the filter chooses, ignoring case. Documents in any other folder never
     * appear in the grid. The copy runs on the caller's thread; only the adapter notify is posted
     * to the UI thread.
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

    /**
     * Posts the notify to the UI thread, because it is also called from server and upload
     * callbacks.
     */
    private void refreshFileManager() {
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

    /**
     * Without write access, every child of the three bottom bars is disabled, the bars are dimmed
     * to half opacity, and the fab and the new, copy and delete page buttons are hidden. With
     * write access, all of them are re-enabled and shown. It runs on the UI thread, so server
     * callbacks can call it.
     */
    private void updateBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
     * Queues a task that parks the single worker on the monitor until unlockServer() has been called
     * for it (a call made before the task runs counts too), so server events submitted after this
     * wait behind it. An interrupt also ends the wait, because the exception is swallowed.
     */
    private void lockServer() {
        // The wait runs inside a queued task, not on the caller's thread. The caller returns at
        // once, and only events submitted after this task are held back.
        queueServerEvents.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (lockQueueServerEvents) {
                    try {
                        while (serverUnlocks == 0) lockQueueServerEvents.wait();
                        // Each unlock releases exactly one lock task. For example, two reloads in
                        // a row queue two lock tasks, and the worker moves past both only after
                        // two unlocks.
                        serverUnlocks--;
                    } catch (Exception ignore) {}
                }
            }
        });
    }

    /**
     * Adds one credit and wakes the waiting worker. The load methods call it on their success,
     * empty-data and error paths, so a reload that fails does not leave later events stuck in the
     * queue.
     */
    private void unlockServer() {
        synchronized (lockQueueServerEvents) {
            try {
                serverUnlocks++;
                lockQueueServerEvents.notifyAll();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Online: holds the event queue, shows progress, fetches one page's data and rebuilds the
     * render from it on the UI thread. The callback then hides progress, refreshes the canvas and
     * file list, releases the queue, re-applies the web conference state and runs onSuccess. Null
     * or empty data shows an error and releases the queue without running onSuccess. Offline:
     * builds the local map if needed and re-renders it, also without running onSuccess.
     */
    private synchronized void loadAndRenderPageItem(final String pageKey, Runnable onSuccess) {
        if (!ConnectionManager.isOffline()) {
            lockServer();
            showProgress();
            CommunicationsCenter.getInstance().invokeRetrievePageData(pageKey, new EventGetData() {
                @Override
                public void onComplete(LinkedTreeMap data) {
                    runOnUiThread(() -> {
                        // An empty map counts as a failure here, in the same way as null data.
                        if (data != null && !data.isEmpty()) {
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
                            hideProgress();
                            showError(new Exception(getString(R.string.error_generic)));
                            unlockServer();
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
            // Builds Item1 holding SelectedPageKey Page0 and Pages holding Page0. Page0 gets the
            // real screen size, for example "1080,1920" on a 1080x1920 display, a white background
            // and grid type 0.0.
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

                // The size string is formatted with the default locale, which is also the locale
                // used to write the page size in the online page data paths.
                page.put("Size", String.format(Locale.getDefault(), "%d,%d", size.x, size.y));
                page.put("Background", "#ffffff");
                page.put("GridType", 0.0);
            }

            refreshMyNote();
        }
    }

    private synchronized void loadAndRenderSelectedPage() {
        loadAndRenderSelectedPage(() -> {});
    }

    /**
     * Like loadAndRenderPageItem, but it fetches the whole whiteboard, renders the page the data
     * marks as selected, and then reconciles the pages list. Offline, it starts rendering the
     * local map and runs onSuccess at once, without waiting for that render to finish.
     */
    private synchronized void loadAndRenderSelectedPage(Runnable onSuccess) {
        if (!ConnectionManager.isOffline()) {
            lockServer();
            showProgress();
            CommunicationsCenter.getInstance().invokeGetWhiteboardData(new EventGetData() {
                @Override
                public void onComplete(LinkedTreeMap data) {
                    runOnUiThread(() -> {
                        // renderSelectedPage never calls back for null data, so the queue is released here.
                        if (data == null) {
                            hideProgress();
                            showError(new Exception(getString(R.string.error_generic)));
                            unlockServer();
                            return;
                        }
                        whiteboardManager.destroy();

                        // The callback releases the queue before reconciling pages and running
                        // onSuccess. Events held back during the fetch can therefore start on the
                        // worker while this UI work is still running.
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
            // Same local map as in loadAndRenderPageItem. Whichever of the two runs first offline
            // creates it, and both reuse it afterwards.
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

            // Runs right after refreshMyNote has posted the render, so it does not wait for the
            // render to complete.
            if (onSuccess != null) {
                onSuccess.run();
            }
        }
    }

    /**
     * Forza il rirendering dei contenuti della pagina selezionata
     */
    private void refreshMyNote() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                showProgress();

                whiteboardManager.renderSelectedPage(myNoteItems, new EventRender() {
                    @Override
                    public void onComplete() {


                        // Progress stays up for a further second after rendering completes, and
                        // then the canvas is refreshed.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                whiteboardManager.refreshCanvas();

                            }
                        }, 1000);

                    }
                });


            }
        });

    }



    /**
     * The pencil colour adapter is given true as its last argument on phones and false on tablets,
     * as read from the isTablet resource.
     */
    private void populateColors() {
        boolean isTablet = getContext().getResources().getBoolean(R.bool.isTablet);
        ColorSpinnerAdapter colorSpinnerAdapter = new ColorSpinnerAdapter(this, Configuration.PENCIL_NAME_COLORS, true, !isTablet);
        spinnerColorSelected.setAdapter(colorSpinnerAdapter);
    }

    @OnClick(R.id.buttonToolSelection)
    protected void actionSelection() {
        selectSelection();
    }

    @OnClick(R.id.buttonToolDraw)
    protected void actionDraw() {
        selectDraw();
    }

    @OnClick(R.id.buttonToolZoom)
    protected void actionZoom() {
        selectZoom();
    }

    /**
     * The close icon in the toolbar behaves like back. Returning false leaves all navigation to
     * onBackPressed.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return false;
    }

    @Override
    public void onBackPressed() {

        /**
         * First it checks to see if the current tool is the ADD_TEXT tool;
         * if so it removes the EditText View from the user interface and selects the default tool (SELECTION).
         */
        if (whiteboardManager.getSelectedTools() == WhiteboardManager.Tools.ADD_TEXT && editTextForAddTextTool != null) {
            updateTitle();
            containerWorkspaceElements.removeView(editTextForAddTextTool);
            selectSelection();
            invalidateOptionsMenu();
        }
        /**
         * Here it checks to see if the current tool is the SCREENSHOT_SELECTION tool. If so it
         * removes the layer used to draw the selection square.
         */
        else if (whiteboardManager.getSelectedTools() == WhiteboardManager.Tools.SCREENSHOT_SELECTION && layerForScreenshotSelectionTool != null) {
            updateTitle();
            containerWorkspaceElements.removeView(layerForScreenshotSelectionTool);
            selectSelection();
            invalidateOptionsMenu();
        }
        else {
            // Chiedo conferma solo quando l'utente è online
            if (!ConnectionManager.isOffline()) {
                askExit();
            } else {
                gotoHomeAndExit();
            }
        }
    }

    @OnClick(R.id.buttonCloseRightBarUsers)
    protected void closeRightBarUsers() {
        // Panels are made non-clickable and non-focusable as they slide away, and each open method
        // sets both back to true.
        UtilUi.slideToRight(containerRightBarUsers);
        containerRightBarUsers.setClickable(false);
        containerRightBarUsers.setFocusable(false);
    }


    @OnClick(R.id.buttonCloseRightBarFileManager)
    protected void closeRightBarFileManager() {
        UtilUi.slideToRight(containerRightBarFileManager, 400);
        containerRightBarFileManager.setClickable(false);
        containerRightBarFileManager.setFocusable(false);
    }

    @OnClick(R.id.buttonClosePanelPages)
    protected void closePanelPages() {
        UtilUi.slidePagePanelToLeft(containerPanelPages);
        containerPanelPages.setClickable(false);
        containerPanelPages.setFocusable(false);
    }

    @OnClick(R.id.buttonClosePanelShare)
    protected void closePanelShare() {
        UtilUi.slideToRight(containerPanelShare, 450);
        containerPanelShare.setClickable(false);
        containerPanelShare.setFocusable(false);
    }

    @OnClick(R.id.buttonClosePanelOptions)
    protected void closePanelOptions() {
        UtilUi.slideToRight(containerPanelOptions, 450);
        containerPanelOptions.setClickable(false);
        containerPanelOptions.setFocusable(false);
    }

    /**
     * PAGE MODE
     */

    @OnClick(R.id.buttonPageFullscreen)
    protected void onFullscreenPageModeClick() {

        // Switches a fullscreen element from edit to paging. It swaps the mode button, selects
        // PAGING with the selection bar up and the draw bar down (the slides run only when the
        // tool was not already PAGING), clears edit, and runs paging without telling other
        // clients.
        LogUtil.d("WhiteboardActivity", "Click on fullscreen PAGE mode");
        showFullscreenButtonEdit();

        if (whiteboardManager.getSelectedTools() != WhiteboardManager.Tools.PAGING) {
            whiteboardManager.setSelectedTools(WhiteboardManager.Tools.PAGING);

            fabMenu.setVisibility(View.VISIBLE);
            fabMenu.setIconPlus(R.drawable.ic_selection_arrow_white);
            fabMenu.collapse();
            UtilUi.slideToTop(containerBottomBarSelection);
            UtilUi.slideToBottom(containerBottomBarDraw);

            containerMain.requestLayout();

        }

        whiteboardManager.setSelectedTools(WhiteboardManager.Tools.PAGING);

        LogUtil.d("WhiteboardActivity", "whiteboardManager.isElementEdit(): " + whiteboardManager.isElementEdit());
        LogUtil.d("WhiteboardActivity", "whiteboardManager.isElementPaging(): " + whiteboardManager.isElementPaging());
        LogUtil.d("WhiteboardActivity", "Done Button pressed. Current tools: " + whiteboardManager.getSelectedTools());

        whiteboardManager.setElementEdit(false);
        pagingElement(false);

    }




    /**
     * EDIT MODE
     */

    @OnClick(R.id.buttonEditFullscreen)
    protected void onFullscreenEditModeClick() {

        // Mirror of the page-mode click. It selects DRAW with the draw bar up, clears edit, leaves
        // paging only if it was on, shows the page-mode button, and runs edit without telling
        // other clients.
        LogUtil.d("WhiteboardActivity", "Click on fullscreen EDIT mode");


        if (whiteboardManager.getSelectedTools() != WhiteboardManager.Tools.DRAW) {
            whiteboardManager.setSelectedTools(WhiteboardManager.Tools.DRAW);

            fabMenu.setVisibility(View.VISIBLE);
            fabMenu.setIconPlus(R.drawable.ic_gesture_white);
            fabMenu.collapse();
            UtilUi.slideToTop(containerBottomBarDraw);
            UtilUi.slideToBottom(containerBottomBarSelection);

            containerMain.requestLayout();

        }


        whiteboardManager.setSelectedTools(WhiteboardManager.Tools.DRAW);
        LogUtil.d("WhiteboardActivity", "whiteboardManager.isElementEdit(): " + whiteboardManager.isElementEdit());
        LogUtil.d("WhiteboardActivity", "whiteboardManager.isElementPaging(): " + whiteboardManager.isElementPaging());
        LogUtil.d("WhiteboardActivity", "Done Button pressed. Current tools: " + whiteboardManager.getSelectedTools());
        whiteboardManager.setElementEdit(false);

        // Paging is left only when it is on, because pagingElement would otherwise switch it on.
        if (whiteboardManager.isElementPaging()) {
            pagingElement(false);
        }

        showFullscreenButtonPage();
        editElement(false);

    }


    /**
     * GONE rather than INVISIBLE, so the bar takes no space in the layout while hidden.
     */
    public void showFullscreenContainer(boolean show) {
        containerBottomBarFullscreenMode.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    /**
     * The two fullscreen buttons are exclusive: exactly one is visible after either call.
     */
    public void showFullscreenButtonPage() {
        buttonPageFullscreen.setVisibility(View.VISIBLE);
        buttonEditFullscreen.setVisibility(View.GONE);

    }

    public void showFullscreenButtonEdit() {
        buttonEditFullscreen.setVisibility(View.VISIBLE);
        buttonPageFullscreen.setVisibility(View.GONE);

    }


    public void selectSelection() {
        LogUtil.d("WhiteboardActivity", "Selected SELECTION");

        // The draw bar slides down; the selection bar slides up only while an element is still
        // selected, as it holds that element's actions.
        runOnUiThread(() -> {
            // Each select method acts only when the tool actually changes, so calling it again
            // does not replay the bar slides.
            if (whiteboardManager.getSelectedTools() != WhiteboardManager.Tools.SELECTION) {
                whiteboardManager.setSelectedTools(WhiteboardManager.Tools.SELECTION);

                fabMenu.setVisibility(View.VISIBLE);
                fabMenu.setIconPlus(R.drawable.ic_selection_arrow_white);
                fabMenu.collapse();
                UtilUi.slideToBottom(containerBottomBarDraw);
                if (ElementLayout.getSelectedElementLayout() != null) UtilUi.slideToTop(containerBottomBarSelection);

                containerMain.requestLayout();
            }
        });
    }

    /**
     * This selects the ADD_TEXT tool.
     */
    private void selectAddTextTool() {
        // While typing, the fab is hidden and both bottom bars slide down, so only the text field
        // and keyboard remain in use.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (whiteboardManager.getSelectedTools() != WhiteboardManager.Tools.ADD_TEXT) {
                    whiteboardManager.setSelectedTools(WhiteboardManager.Tools.ADD_TEXT);

                    fabMenu.setVisibility(View.INVISIBLE);
                    fabMenu.collapse();
                    UtilUi.slideToBottom(containerBottomBarSelection);
                    UtilUi.slideToBottom(containerBottomBarDraw);

                    containerMain.requestLayout();
                }
            }
        });
    }

    /**
     * This selects the SCREENSHOT_SELECTION tool.
     */
    private void selectScreenshotSelectionTool() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (whiteboardManager.getSelectedTools() != WhiteboardManager.Tools.SCREENSHOT_SELECTION) {
                    whiteboardManager.setSelectedTools(WhiteboardManager.Tools.SCREENSHOT_SELECTION);

                    fabMenu.setVisibility(View.INVISIBLE);
                    fabMenu.collapse();
                    UtilUi.slideToBottom(containerBottomBarSelection);
                    UtilUi.slideToBottom(containerBottomBarDraw);

                    containerMain.requestLayout();
                }
            }
        });
    }

    /**
     * Unlike the select methods, this does not change the selected tool; it only hides the fab and
     * slides all three bars down.
     */
    private void hideAllTools() {
        Log.d("WhiteboardActivity", "HIDE ALL THE TOOLS");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                fabMenu.setVisibility(View.INVISIBLE);
                fabMenu.collapse();
                UtilUi.slideToBottom(containerBottomBarSelection);
                UtilUi.slideToBottom(containerBottomBarDraw);
                UtilUi.slideToBottom(containerBottomBarFullscreenMode);
                containerMain.requestLayout();

            }
        });
    }

    /**
     * Used when a PDF is fullscreen. Only the fullscreen bar stays, made visible before it slides
     * up.
     */
    private void hideAllToolsButFullscreen() {
        LogUtil.d("WhiteboardActivity", "SHOW FULLSCREEN, HIDE THE OTHERS");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                fabMenu.setVisibility(View.INVISIBLE);
                fabMenu.collapse();
                UtilUi.slideToBottom(containerBottomBarSelection);
                UtilUi.slideToBottom(containerBottomBarDraw);
                showFullscreenContainer(true);
                UtilUi.slideToTop(containerBottomBarFullscreenMode);

                containerMain.requestLayout();
            }
        });
    }

    /**
     * Zoom hides all three bars but keeps the fab, which shows the zoom icon.
     */
    private void selectZoom() {
        Log.d("WhiteboardActivity", "Selected ZOOM");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (whiteboardManager.getSelectedTools() != WhiteboardManager.Tools.ZOOM) {
                    whiteboardManager.setSelectedTools(WhiteboardManager.Tools.ZOOM);

                    fabMenu.setVisibility(View.VISIBLE);
                    fabMenu.setIconPlus(R.drawable.ic_selection_zoom_white);
                    fabMenu.collapse();
                    UtilUi.slideToBottom(containerBottomBarSelection);
                    UtilUi.slideToBottom(containerBottomBarDraw);
                    UtilUi.slideToBottom(containerBottomBarFullscreenMode);
                    containerMain.requestLayout();
                }
            }
        });

    }

    /**
     * Draw shows the draw bar (colour, stroke width, pencils) and hides the selection bar.
     */
    public void selectDraw() {
        Log.d("WhiteboardActivity", "Selected DRAW");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (whiteboardManager.getSelectedTools() != WhiteboardManager.Tools.DRAW) {
                    whiteboardManager.setSelectedTools(WhiteboardManager.Tools.DRAW);

                    fabMenu.setVisibility(View.VISIBLE);
                    fabMenu.setIconPlus(R.drawable.ic_gesture_white);
                    fabMenu.collapse();
                    UtilUi.slideToTop(containerBottomBarDraw);
                    UtilUi.slideToBottom(containerBottomBarSelection);

                    containerMain.requestLayout();
                }
            }
        });

    }

    /**
     * Lets other classes ask for a relayout after they move the bars.
     */
    public void requestContainerUpdate() {
        Log.d("WB", "CONTAINER UPDATE");
        containerMain.requestLayout();

    }

    /**
     * Registers this activity as the pen listener again and resumes listening each time it comes
     * to the front. The ultrasonic sender restarts only if onStop has not closed it, and the menu
     * is rebuilt because pen or battery state may have changed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("WhiteboardActivity", "ON RESUME");

        PenManager.getInstance().setEventPenListener(this);
        PenManager.getInstance().listen();

        whiteboardManager.getSelectedElementInfo();

        if (chirpConnect != null) {
            chirpConnect.start(true);
        }

        invalidateOptionsMenu();

    }

    /**
     * Rebuilt on every invalidateOptionsMenu call. It shows nothing without write access or while
     * the text or screenshot tool is active, a Done item while an element is edited or paged, and
     * otherwise the full menu adjusted to pen connection, online state, share settings and web
     * conference state. It ends by showing the fab unless an element is paged or edited.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu){
        LogUtil.d("MENU: ", "onCreateOptionMenu");

        LogUtil.d("MENU: ", "IsEdit --> " + whiteboardManager.isElementEdit());
        LogUtil.d("MENU: ", "IsPaging --> " + whiteboardManager.isElementPaging());
        LogUtil.d("MENU: ", "canWrite --> " + ConnectionManager.isCanWrite());
        boolean isOnline = !ConnectionManager.isOffline();
        LogUtil.d("MENU: ", "isOnline --> " + isOnline);

        if (!ConnectionManager.isCanWrite() || whiteboardManager.getSelectedTools() == WhiteboardManager.Tools.ADD_TEXT || whiteboardManager.getSelectedTools() == WhiteboardManager.Tools.SCREENSHOT_SELECTION) {
            // No menu items if is not canWrite or if the text or screenshot selection tool is active.
        } else {
            if (whiteboardManager.isElementEdit() || whiteboardManager.isElementPaging()) {
                getMenuInflater().inflate(R.menu.menu_whiteboard_done, menu);
            } else {
                getMenuInflater().inflate(R.menu.menu_whiteboard, menu);

                if (PenManager.getInstance().isConnected()) {
                    menu.findItem(R.id.menu_connect_magic_pen).setVisible(false);
                    // Type 2 selects the pen titles for the disconnect and calibrate items; any
                    // other type selects the marker titles.
                    boolean isMagicPen = (PenManager.getInstance().getPenDeviceConnected().getType() == 2);
                    menu.findItem(R.id.menu_disconnect_magic_pen).setTitle(isMagicPen ? R.string.disconnect_magicpen : R.string.disconnect_magicmarker);
                    menu.findItem(R.id.menu_disconnect_magic_pen).setVisible(true);
                    menu.findItem(R.id.menu_calibrate_magic_pen).setTitle(isMagicPen ? R.string.calibrate_magicpen : R.string.calibrate_magicmarker);
                    menu.findItem(R.id.menu_calibrate_magic_pen).setVisible(true);
                    // Battery levels are cast to int. 10% or less shows the alert icon, so 10
                    // alerts while 11 shows the full icon.
                    int battery = (int) PenManager.getInstance().getLastStationBattery();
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

                // People and media need the server, so they are hidden offline.
                menu.findItem(R.id.menu_whiteboard_people).setVisible(isOnline);
                menu.findItem(R.id.menu_whiteboard_media).setVisible(isOnline);
                menu.findItem(R.id.menu_whiteboard_share_link).setVisible(LoginMeetingUtil.getShowShareLink(sharedPreferences));

                // The camera items are hidden offline, in builds without web conference, and when
                // no join URL is known.
                if (ConnectionManager.isOffline() || !BuildConfig.enable_webconference || TextUtils.isEmpty(whiteboardManager.getWebConferenceJoinUrl())) {
                    menu.findItem(R.id.menu_whiteboard_camera_settings).setVisible(false);
                    menu.findItem(R.id.menu_whiteboard_camera_start).setVisible(false);
                } else {
                    menu.findItem(R.id.menu_whiteboard_camera_open).setTitle(
                            jitsiFragmentInstance != null ?
                                    R.string.menu_item_web_conference_close : R.string.menu_item_web_conference_open);

                    // This branch is reached only with write access, so the check reduces to this:
                    // with no fragment and no active conference, only Start is shown. Otherwise
                    // Settings and Stop are shown.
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
     * Dispatches menu picks. Capture and pick items pass direct = true, so their results go
     * straight onto the page.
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
            // For a selected PDF, paging and edit are both ended and the fullscreen bar is hidden.
            // For other elements, edit is ended if it is on, otherwise paging. These calls tell
            // other clients.
            case R.id.btnDone: {
                LogUtil.d("WhiteboardActivity", "Pressed DONE button");
                LogUtil.d("WhiteboardActivity", "whiteboardManager.isElementEdit(): " + whiteboardManager.isElementEdit());
                LogUtil.d("WhiteboardActivity", "whiteboardManager.isElementPaging(): " + whiteboardManager.isElementPaging());
                LogUtil.d("WhiteboardActivity", "Done Button pressed. Current tools: " + whiteboardManager.getSelectedTools());
                ElementLayout elementLayout = ElementLayout.getSelectedElementLayout();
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
            // Acts as a toggle: it closes the attached conference, or joins the existing one when
            // none is attached.
            case R.id.menu_whiteboard_camera_open: {
                Log.d("WhiteboardActivity", "User wants to open an existing webConference");
                if (jitsiFragmentInstance != null) {
                    resetJitsiView();
                } else {
                    WebConferenceManager.INSTANCE.startWebConference(this, whiteboardManager);
                }
                break;
            }
            // Asks for confirmation first. The conference starts locally only after the server
            // accepts the new status, and a false result does nothing.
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
            // The local conference view is updated only after the server accepts the stop; errors
            // are only logged.
            case R.id.menu_whiteboard_camera_stop: {
                Log.d("WhiteboardActivity", "User wants to stop all the existing webConference");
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
        // Falls through to the framework for items not handled here, such as the home button.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The tapped row indexes BACKGROUND_COLORS, so that array must stay in the same order as
     * BACKGROUND_NAME_COLORS.
     */
    @OnClick(R.id.btnChangeBackground) protected void changeBackground() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle(R.string.change_background);
        builder.setNegativeButton(R.string.cancel, null);
        ColorSpinnerAdapter colorSpinnerAdapter = new ColorSpinnerAdapter(this, Configuration.BACKGROUND_NAME_COLORS, false, false);
        builder.setAdapter(colorSpinnerAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String hexcolor = Configuration.BACKGROUND_COLORS[which];
                showProgress();
                CommunicationsCenter.getInstance()
                        .invokeSetPageBackground(whiteboardManager.getSelectedPageKey(), hexcolor, new EventResult() {
                            // The background is applied locally on any completion, whatever the
                            // result flag, and not on error. Progress hides in both cases.
                            @Override
                            public void onComplete(boolean result) {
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


    /**
     * The user list is fetched again every time the panel opens, so roles shown there are current.
     */
    private void openUsersPanel() {
        containerRightBarUsers.setClickable(true);
        containerRightBarUsers.setFocusable(true);
        UtilUi.slideToLeft(containerRightBarUsers, 400);
        retrieveUsersAndUpdateAdapter();
    }

    /**
     * Expects the reply's Item1 to be a list of user maps, each turned into a UserBean. The
     * adapter is notified on the UI thread.
     */
    private void retrieveUsersAndUpdateAdapter() {
        CommunicationsCenter.getInstance().invokeGetUsers(new EventGetData() {
            @Override
            public void onComplete(LinkedTreeMap json) {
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

    /**
     * Opening the pages panel captures the current page and uploads it as that page's thumb.
     */
    @OnClick(R.id.btnOpenPagesPanel) protected void openPagesPanel() {
        containerPanelPages.setClickable(true);
        containerPanelPages.setFocusable(true);
        UtilUi.slidePagePanelToRight(containerPanelPages);
        updatePageThumb();
    }

    // =============================================================================================
    //   MAGIC PEN
    // =============================================================================================
    private void disconnectMagicPen() {
        // Progress covers the disconnect, and the menu is rebuilt afterwards so that Connect shows
        // again.
        showProgress();
        PenManager.getInstance().disconnect(new EventDeviceDisconnect() {
            @Override
            public void onDisconnected() {
                hideProgress();
                Snackbar.make(toolbar, getString(R.string.disconnected), Snackbar.LENGTH_SHORT).show();
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * Passes the same original page size that PenManager.initialize receives after connecting.
     */
    private void calibrateMagicPen() {
        Intent intent = new Intent(this, PenCalibrationActivity.class);
        intent.putExtra("width", whiteboardManager.getWidthPageOriginal());
        intent.putExtra("height", whiteboardManager.getHeightPageOriginal());
        startActivity(intent);
    }

    /**
     * Three checks in order: Bluetooth must be on (otherwise ask, and retry from
     * onActivityResult), coarse location must be granted (otherwise ask, and retry from
     * onRequestPermissionsResult), and then devices are listed.
     */
    private void connectMagicPen() {
        if (!PenManager.getInstance().isBluetoothEnabled()) {
            gotoBluetoothEnable();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_BT);
        } else {
            scanBt(false);
        }
    }

    private void gotoBluetoothEnable() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, BT_ENABLE_REQUEST_CODE);
    }

    /**
     * Uses the device list stored under KEY_DS_001 unless force is set or nothing is stored. A
     * fresh scan replaces that list when it finds any device, and offers a rescan when it finds
     * none.
     */
    private void scanBt(boolean force) {
        List<PenDevice> devices = DataStore.load(getContext(), "KEY_DS_001", new TypeToken<List<PenDevice>>() {}.getType());
        if (force || devices == null || devices.size() == 0) {
            Snackbar.make(toolbar, getString(R.string.scanning), Snackbar.LENGTH_SHORT).show();
            showProgress();

            PenManager.getInstance().startSearching(new EventSearch() {
                @Override
                public void onComplete(List<PenDevice> devices) {
                    hideProgress();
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
                scanBt(true);
            }
        });
        builder.show();
    }

    /**
     * Converts a pen event to a touch action and draws it locally at once, without waiting for the
     * send. The stroke always uses the current pencil size and the pen pencil type, whichever
     * pencil is selected on screen.
     */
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
                    // The flag covers a callback that fires before the wait begins: the loop only
                    // waits while the flag is still false.
                    final boolean[] sent = {false};
                    whiteboardManager.sendStrokeDataAsync(action, x, y, whiteboardManager.getPencilSize(), WhiteboardManager.Pencil.PENCIL_PEN, new Date(), null, new Runnable() {
                        public void run() {
                            synchronized(lock) {
                                sent[0] = true;
                                lock.notifyAll();
                            }
                        }
                    });
                    synchronized(lock) {
                        try {
                            while (!sent[0]) lock.wait();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // Drawing happens on the caller's thread right after queueing, so the local stroke can
            // appear before it reaches the server.
            whiteboardManager.drawn(whiteboardManager.getSelectedPageKey(), strokeData);
        }
    }

    /**
     * Pen events 1, 2 and 3 map to down, move and up. Any other value is treated as up, so an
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

    /**
     * Battery readings are not stored here; the rebuilt menu reads them back from PenManager.
     */
    @Override
    public void onPenInfo(float penBattery, float stationBattery) {
        invalidateOptionsMenu();
    }

    /**
     * Connection runs in stages: connect, wait for init, then initialize on the UI thread with the
     * page's original size. The listener is set before connecting so that pen events reach this
     * activity.
     */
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

                PenManager.getInstance().setEventPenListener(WhiteboardActivity.this);

                PenManager.getInstance().connect(penDevice, new EventDeviceConnection() {
                    @Override
                    public void onConnected() {
                        Snackbar.make(toolbar, getString(R.string.initializing), Snackbar.LENGTH_SHORT).show();

                        PenManager.getInstance().waitForInit(new EventInit() {
                            @Override
                            public void onInit(boolean init) {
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
     * Only the first grant result is checked. For the camera requests that is CAMERA, and
     * takePhoto and takeVideo check both permissions again and ask once more if storage is still
     * missing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_EXPORT_PDF: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportPdf();
                }
                break;
            }
            case PERMISSIONS_REQUEST_BT: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    connectMagicPen();
                }
                break;
            }
            case PERMISSIONS_REQUEST_CAMERA_IMAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto(false);
                }
                break;
            }
            case PERMISSIONS_REQUEST_CAMERA_VIDEO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeVideo(false);
                }
                break;
            }
            case PERMISSIONS_REQUEST_CAMERA_IMAGE_DIRECT: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto(true);
                }
                break;
            }
            case PERMISSIONS_REQUEST_CAMERA_VIDEO_DIRECT: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeVideo(true);
                }
                break;
            }
            case PERMISSIONS_REQUEST_RECAP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gotoCreateRecap();
                }
                break;
            }
            case PERMISSIONS_REQUEST_RECORD_AUDIO: {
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

    /**
     * Direct export gets no callback, so on success it only reports and stays in the meeting.
     */
    @OnClick(R.id.exportPdf)
    protected void exportPdf() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_EXPORT_PDF);
        } else {
            doExportPdf(null);
        }
    }

    /**
     * Starts an export. Write access is dropped and all tools are hidden before the name dialog
     * appears, and neither is restored in this method. Save runs the export; Cancel leaves the
     * meeting. onCompleteRecap is null for a manual export and set for a recap on exit.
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
        // The default name is pre-selected, so typing replaces it.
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

    /**
     * On a background thread: stops videos and downloads every element file with the static
     * CACHE_FILE flag on, then returns to the UI thread to render the pages.
     */
    private void runExportPdf(OnCompleteRecap onCompleteRecap, String meetingName) {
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

    /**
     * Renders each page in turn into one PDF. renderPage calls eventRender back, which adds the
     * rendered workspace as a page and either renders the next key or finishes. With 3 keys:
     * keys[0] is rendered, totals 1 and 2 render keys[1] and keys[2], and a total of 3 finishes.
     * With a single key, the current render is captured directly without a fetch.
     */
    private void doExportPdfAfterDownload(OnCompleteRecap onCompleteRecap, String meetingName) {
        UtilUi.hideKeyboard(this);
        // Relaxes StrictMode on the UI thread, so the PDF file work that follows on this thread is
        // not flagged.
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

                if (pdfManager.getTotalPages() >= keys.length) {
                    // A manual export switches back to the page that was selected before, if the
                    // last page exported was a different one. A recap skips this, because its
                    // callback leaves the whiteboard.
                    if (onCompleteRecap == null) {
                        String key = keys[pdfManager.getTotalPages() - 1].toString();
                        if (!selectedPage.equalsIgnoreCase(key)) {
                            whiteboardManager.setSelectedPageKey(selectedPage);
                            whiteboardManager.renderPage(selectedPage, whiteboardManager::refreshCanvas);
                        }
                    }

                    hideProgress();
                    // Progress hides before writing. The recap callback runs even when writing
                    // fails, so leaving the meeting goes ahead.
                    pdfManager.write();

                    if (onCompleteRecap != null) {
                        onCompleteRecap.onComplete();
                    }

                    // A PDF that could not be written gets no history entry; a manual export says so.
                    if (pdfManager.getFilePdf() == null) {
                        if (onCompleteRecap == null) {
                            UtilUi.showAlert(WhiteboardActivity.this, R.string.recap, R.string.error_generic);
                        }
                        return;
                    }

                    //save meeting to history
                    Type type = new TypeToken<List<Meeting>>() {
                    }.getType();
                    // The history stored under KEY_DS_003 grows by one Meeting: the given name or
                    // a default one, the PDF path, the current time and the page count.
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
                    // The PDF's page count is also the index of the next key to render.
                    String key = keys[pdfManager.getTotalPages()].toString();
                    renderPage(key, this);
                }
            }
        };

        // More than one key starts the fetch-and-render chain. A single key is captured from what
        // is already on screen.
        if (keys.length > 1) {
            String key = keys[0].toString();
            renderPage(key, eventRender);
        } else {
            eventRender.onComplete();
        }
    }

    /**
     * The page's current data is asked from the server, as loadAndRenderPageItem does. The current
     * page is destroyed before the selected key changes. The page is then rendered with file
     * caching switched on for the duration of the call (from the stored data if the answer is empty).
     */
    private void renderPage(String key, EventRender eventRender) {
        CommunicationsCenter.getInstance().invokeRetrievePageData(key, new EventGetData() {
            @Override
            public void onComplete(LinkedTreeMap data) {
                runOnUiThread(() -> {
                    whiteboardManager.destroy();
                    whiteboardManager.setSelectedPageKey(key);
                    Configuration.CACHE_FILE = true;
                    if (data != null && !data.isEmpty()) {
                        whiteboardManager.updatePageData(key, data, eventRender);
                    } else {
                        whiteboardManager.renderPage(key, eventRender);
                    }
                    Configuration.CACHE_FILE = false;
                });
            }

            // On a fetch error the chain stops: progress hides, the error shows, and no further
            // page is rendered or written.
            @Override
            public void onError(Throwable error) {
                hideProgress();
                showError(error);
            }
        }, true);
    }

    @OnClick(R.id.screenshotSelection)
    protected void screenshotSelection() {
        // Switches to the screenshot tool. A blue half-transparent layer at elevation 999,
        // starting at 0x0, is added over the elements, and the manager routes workspace touches to
        // the listener below.
        if (containerPanelOptions.getVisibility() == View.VISIBLE) {
            closePanelOptions();
        }

        selectScreenshotSelectionTool();
        invalidateOptionsMenu();
        toolbar.setTitle(R.string.screenshot_selection);

        layerForScreenshotSelectionTool = new View(this);
        layerForScreenshotSelectionTool.setAlpha(0.5f);
        layerForScreenshotSelectionTool.setClickable(false);
        layerForScreenshotSelectionTool.setFocusable(false);
        layerForScreenshotSelectionTool.setBackgroundResource(R.color.blue_500);
        layerForScreenshotSelectionTool.setTranslationZ(999);
        layerForScreenshotSelectionTool.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        containerWorkspaceElements.addView(layerForScreenshotSelectionTool);

        // Width and height are computed on every event from the stored start point. On ACTION_DOWN
        // they come from the previous start and are unused.
        whiteboardManager.setScreenshotSelectionListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                final float x = event.getX();
                final float y = event.getY();

                // Absolute differences make dragging in any direction give a positive size.
                final int w = (int) Math.abs(x - startXscreenshot);
                final int h = (int) Math.abs(y - startYscreenshot);

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        startXscreenshot = x;
                        startYscreenshot = y;

                        layerForScreenshotSelectionTool.setX(x);
                        layerForScreenshotSelectionTool.setY(y);

                        break;

                    // The layer's left or top edge follows the finger only when the drag goes left
                    // or up. For example, start (300, 200) and current (100, 500) put the layer at
                    // x 100, y 200, with size 200x300.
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

                    // onBackPressed runs first: with the tool still SCREENSHOT_SELECTION, it
                    // removes the layer and returns to selection. The crop then uses the layer's
                    // translation, which equals the x and y set during the drag because the layer
                    // is added with no gravity or margins, at the container's top-left.
                    case MotionEvent.ACTION_UP:
                        onBackPressed();

                        UtilUi.flash(flash);

                        // The cropped image is placed straight on the page (sendToServer true),
                        // not only listed in the Screenshots folder.
                        takeScreenshotCropped((int)layerForScreenshotSelectionTool.getTranslationX(), (int)layerForScreenshotSelectionTool.getTranslationY(), w, h, true);

                        break;
                }

                return true;
            }
        });
    }

    @OnClick(R.id.screenshot)
    protected void screenshotCanvas() {
        // A full workspace screenshot goes into the file manager's Screenshots folder and is not
        // placed on the page (false).
        if (containerPanelOptions.getVisibility() == View.VISIBLE) {
            closePanelOptions();
        }

        UtilUi.flash(flash);

        takeScreenshot(false);
    }

    /**
     * Unlike the other panels, this one slides in with the default duration of slideToLeft.
     */
    private void openFileManagerPanel() {
        containerRightBarFileManager.setClickable(true);
        containerRightBarFileManager.setFocusable(true);

        UtilUi.slideToLeft(containerRightBarFileManager);
    }

    @OnClick(R.id.shareLink)
    protected void shareLink() {
        // Shares straight from the host-meeting response and always uses the client PIN, whereas
        // the share panel follows the unique-PIN preference.
        if (MainSingleton.getInstance().hostMeetingResponse != null && MainSingleton.getInstance().hostMeetingResponse.getMItem1() != null && MainSingleton.getInstance().hostMeetingResponse.getMItem1().getSharedLink() != null) {
            String finalLinkUrl = MainSingleton.getInstance().hostMeetingResponse.getMItem1().getSharableUrl();

            LoginMeetingUtil.shareLink(this, MainSingleton.getInstance().hostMeetingResponse.getMItem1().getSharedLink(), finalLinkUrl, MainSingleton.getInstance().hostMeetingResponse.getMItem1().getShortId(), MainSingleton.getInstance().hostMeetingResponse.getMItem1().getClientPin());
        } else {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.share_link_error), Toast.LENGTH_LONG).show();
        }
    }

    @OnClick(R.id.shareQR)
    protected void showQRCode() {
        // Passes the manager's share fields, which stay unset when onCreate found no shared link.
        Intent i = new Intent(this, QRCodeActivity.class);
        i.putExtra("keyMeetingUrl", whiteboardManager.getShareUrl());
        i.putExtra("keyMeetingId", whiteboardManager.getShareId());
        i.putExtra("keyMeetingPin", whiteboardManager.getSharePIN());
        startActivity(i);
    }

    @OnClick(R.id.shareUltrasonics)
    protected void connectWithUltrasonicPairing() {
        // Needs RECORD_AUDIO, and the grant calls this method again. The sender is created and
        // started once, then reused. The share message is sent as UTF-8 bytes, and an error code
        // above 0 counts as failure.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            LogUtil.d("WhiteboardActivity", "No permission for audio recording");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_RECORD_AUDIO);
        } else {
            LogUtil.d("WhiteboardActivity", "Permission granted for audio recording");
            if (chirpConnect == null) {
                LogUtil.d("ChirpSDK: ", "CREATING NEW CHIRP CONNECT INSTANCE");
                chirpConnect = UltrasonicPairingUtil.getChirpConnect(this);
                chirpConnect.start();
            }

            String msg = UltrasonicPairingUtil.getUltrasonicShareMessage(whiteboardManager.getShareUrl(), whiteboardManager.getShareId(), whiteboardManager.getSharePIN());

            // The bytes depend only on the share URL, id and PIN, so repeated shares send the same
            // payload.
            byte[] payload = msg.getBytes(Charset.forName("UTF-8"));
            ChirpError error = chirpConnect.send(payload);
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
     * Saves v as a JPEG at quality 75 in the cache directory, named Screenshots followed by the
     * current millis. Any failure shows a snackbar and returns null; one example is a crop with
     * zero width, or one reaching past the bitmap, which Bitmap.createBitmap rejects.
     */
    private File retrieveScreenshot(View v, Integer x, Integer y, Integer w, Integer h) {
        Bitmap bitmap;
        File file;
        try {
            v.destroyDrawingCache();
            v.setDrawingCacheEnabled(true);
            v.buildDrawingCache();
            bitmap = v.getDrawingCache();
            LogUtil.d("WhiteboardActivity", "RetrieveScreenshot: " + bitmap);

            // When the drawing cache gives no bitmap, the view is laid out at its layout-param
            // size inset by one pixel and drawn over white.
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
                // The crop is applied only when all four values are given; the other overloads
                // pass null and keep the whole view.
                bitmap = Bitmap.createBitmap(bitmap, x, y, w, h);
            }

            // The timestamp in the name keeps repeated captures from overwriting each other.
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

    /**
     * Whole-view capture of any view; the no-argument overload below fixes it to
     * containerWorkspace.
     */
    private File retrieveScreenshot(View v) {
        return retrieveScreenshot(v, null, null, null, null);
    }

    private File retrieveScreenshot() {
        return retrieveScreenshot(containerWorkspace, null, null, null, null);
    }

    private void takeScreenshot(boolean sendToServer) {
        takeScreenshot(containerWorkspace, sendToServer);
    }

    /**
     * A null file from a failed capture is skipped silently, since the failure was already
     * reported by a snackbar.
     */
    private void takeScreenshot(View v, boolean sendToServer) {
        LogUtil.d("WhiteboardActivity", "Taking screenshot");
        File file = retrieveScreenshot(v);
        if (file != null) {
            uploadFile(file, sendToServer, "Screenshots");
        }
    }

    private void takeScreenshotCropped(int x, int y, int w, int h, boolean sendToServer) {
        takeScreenshotCropped(containerWorkspace, x, y, w, h, sendToServer);
    }

    /**
     * The flag named direct here is sendToServer in the caller; both mean the upload is placed on
     * the page.
     */
    private void takeScreenshotCropped(View view, int x, int y, int w, int h, boolean direct) {
        LogUtil.d("WhiteboardActivity", String.format("Taking cropped screenshot: x = %s, y = %s, w = %s, h = %s", x, y, w, h));

        File file = retrieveScreenshot(view, x, y, w, h);

        if (file != null) {
            uploadFile(file, direct, "Screenshots");
        }
    }

    /**
     * Opens the system picker for any openable type. The request code carries the direct flag to
     * onActivityResult.
     */
    public void performFileSearch(boolean direct) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, direct ? FILE_SEARCH_REQUEST_CODE_DIRECT : FILE_SEARCH_REQUEST_CODE);
    }

    public void performImageFileSearch(boolean direct) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, direct ? FILE_SEARCH_REQUEST_CODE_DIRECT : FILE_SEARCH_REQUEST_CODE);
    }

    /**
     * Creates a text file named marker-<uuid>.marker holding "600;600" and uploads it straight
     * onto the page. If the file cannot be created, nothing happens.
     */
    private void addNote() {
        String fileName = String.format("marker-%s.marker", UUID.randomUUID());

        File file = FileUtil.createTextFile(getContext(), fileName, "600;600");

        if (file != null) {
            uploadFile(file, true, "Documents");
        }
    }

    /**
     * Resets zoom to 1, then adds an inline field sized like the elements container, prefilled
     * with Text at 30sp, centred and on a single line. Done hides the keyboard, uploads the text
     * as text-<uuid>.txt unless it is empty, removes the field, and returns to selection.
     */
    private synchronized void addText() {
        zoomlayout.zoomTo(1, false);

        selectAddTextTool();

        invalidateOptionsMenu();

        toolbar.setTitle(R.string.add_text);

        editTextForAddTextTool = new EditText(getContext());
        editTextForAddTextTool.setLayoutParams(containerWorkspaceElements.getLayoutParams());
        editTextForAddTextTool.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        editTextForAddTextTool.setText("Text");
        editTextForAddTextTool.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        editTextForAddTextTool.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editTextForAddTextTool.setSingleLine();
        editTextForAddTextTool.setImeActionLabel(getString(R.string.confirm), EditorInfo.IME_ACTION_DONE);
        // Only the Done action is handled; other editor actions return false and keep their
        // default behaviour.
        editTextForAddTextTool.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(editTextForAddTextTool.getWindowToken(), 0);
                }

                String filePath = String.format("text-%s.txt", UUID.randomUUID());

                // Empty text uploads nothing; the field is still removed and the tool reset.
                if (!TextUtils.isEmpty(editTextForAddTextTool.getText().toString())) {
                    uploadFile(FileUtil.createTextFile(getContext(), filePath, editTextForAddTextTool.getText().toString()), true, "Documents");
                }

                containerWorkspaceElements.removeView(editTextForAddTextTool);

                selectSelection();

                invalidateOptionsMenu();

                updateTitle();

                return true;
            }

            return false;
        });
        editTextForAddTextTool.setGravity(Gravity.CENTER);

        containerWorkspaceElements.addView(editTextForAddTextTool);

        editTextForAddTextTool.selectAll();
        editTextForAddTextTool.requestFocus();

        // The keyboard is requested 100 ms later, after the field has been attached and focused.
        new Handler().postDelayed(() -> {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(editTextForAddTextTool, InputMethodManager.SHOW_IMPLICIT);
                    }
                },
                100);
    }

    /**
     * The recap box starts checked. The listener keeps checkedItems in step with the box, and
     * Leave passes the current value to leaveMeeting.
     */
    private void askExit() {
        final CharSequence[] items = {getString(R.string.create_meeting_recap)};
        final boolean[] checkedItems = {true};

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle(R.string.leave_meeting_);
        builder.setMultiChoiceItems(items, checkedItems, (dialog, which, isChecked) -> checkedItems[which] = isChecked);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.leave, (dialog, which) -> leaveMeeting(checkedItems[0]));
        builder.show();
    }

    /**
     * Built on the UI thread because onDisconnected arrives from the connection. The dialog cannot
     * be cancelled, so the user must choose.
     */
    private void askCreateRecapAndExit() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(WhiteboardActivity.this, R.style.AlertDialogCustom));

                    builder.setCancelable(false);
                    builder.setTitle(R.string.meeting_ended);
                    builder.setMessage(R.string.leave_meeting_recap);
                    builder.setNegativeButton(R.string.no_thanks, (dialog, which) -> leaveMeeting(false));
                    builder.setPositiveButton(R.string.create, (dialog, which) -> leaveMeeting(true));
                    builder.show();

                } catch (Exception ex) {
                    showError(ex);
                }
            }
        });
    }

    /**
     * The conference view is removed before the recap or exit starts.
     */
    private void leaveMeeting(boolean createRecap) {
        Log.d("WhiteboardActivity", "LEAVING MEETING");

        // Reset Jitsi details
        if (jitsiFragmentInstance != null) {
            resetJitsiView();
        }

        if (createRecap) {
            gotoCreateRecap();
        } else {
            gotoHomeAndExit();
        }
    }

    /**
     * On a grant, onRequestPermissionsResult calls this method again, which then starts the
     * export.
     */
    private void gotoCreateRecap() {
        // Without storage permission this only requests it with code 107 and returns. No export
        // and no exit happen on this call.
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_RECAP);
        } else {
            // Leaves the meeting once the PDF step has run, whether or not the file was written.
            doExportPdf(new OnCompleteRecap() {
                @Override
                public void onComplete() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gotoHomeAndExit();
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs the disconnect on its own thread, away from the UI thread. Its exceptions are logged
     * and dropped so leaving continues.
     */
    private void disconnectSafely() {
        new Thread(() -> {
            LogUtil.d("WhiteboardActivity", "DISCONNECTING SAFELY");
            try {
                CommunicationsCenter.getInstance().disconnect();
            } catch (Exception e) {
                LogUtil.d("WhiteboardActivity", "Exception during disconnection: " + e.getMessage());
                // Log error and continue cleanup
            }
        }).start();
    }

    /**
     * Starts the disconnect once, then opens the home screen in a cleared task, so back cannot
     * return to this whiteboard, and finishes.
     */
    private void gotoHomeAndExit() {
        if (!isDisconnecting) {
            isDisconnecting = true;
            disconnectSafely();
        }

        boolean isUserLogged = true;
        LogUtil.d("WhiteboardActivity", "Exiting whiteboard. isUserLogged: " + isUserLogged);

        Intent intent = new Intent(this, isUserLogged ? HomeActivity.class : NewHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Handles picks and captures only with RESULT_OK. The URI is resolved to a path: documents
     * upload as they are, captured images are compressed first, and videos upload as they are,
     * each placed directly for the _DIRECT codes. When the path cannot be resolved, the downloads
     * permission is requested and nothing is uploaded. EasyImage sees every result; photos from
     * openCamera come back through it and use the direct flag stored in SessionManager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        LogUtil.d("WhiteboardActivity", "onActivityresult resultCode: " + resultCode + " - requestCode: " + requestCode);

        if ((requestCode == FILE_SEARCH_REQUEST_CODE || requestCode == FILE_SEARCH_REQUEST_CODE_DIRECT || requestCode == REQUEST_VIDEO_CAPTURE || requestCode == REQUEST_VIDEO_CAPTURE_DIRECT || requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_IMAGE_CAPTURE_DIRECT)
                && resultCode == Activity.RESULT_OK) {

            Uri uri = null;

            String path = null;

            if (resultData != null) {
                uri = resultData.getData();

                LogUtil.d("WhiteboardActivity", "uri: " + uri);

                try {
                    // A path that cannot be resolved throws here and is caught below; path stays
                    // null, so nothing is uploaded.
                    path = SupportFileUtils.getRealPath(this, uri);

                    LogUtil.d("WhiteboardActivity", "path: " + path);
                } catch (Exception e) {
                    LogUtil.d("WhiteboardActivity", "Exception while requesting file: " + e.getMessage());

                    // The permission is asked only if it is not already granted.
                    if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_ALL_DOWNLOADS") != PackageManager.PERMISSION_GRANTED) {
                        LogUtil.d("WhiteboardActivity", "USER GAVE NO PERMISSION WRITE_EXTERNAL_STORAGE");

                        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_ALL_DOWNLOADS"}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                }

                if (path != null) {
                    if (requestCode == FILE_SEARCH_REQUEST_CODE || requestCode == FILE_SEARCH_REQUEST_CODE_DIRECT) {
                        File file = new File(path);
                        uploadFile(file, requestCode == FILE_SEARCH_REQUEST_CODE_DIRECT, "Documents");
                        // Returns early for documents, so the Bluetooth check and EasyImage are
                        // skipped for this result.
                        return;
                    } else if (requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_IMAGE_CAPTURE_DIRECT) {
                        LogUtil.d("WhiteboardActivity", "UPLOADING IMAGE");

                        try {
                            // A compression failure is logged and the image is not uploaded.
                            File file = ImageUtil.getCompressed(getContext(), path);
                            uploadFile(file, requestCode == REQUEST_IMAGE_CAPTURE_DIRECT, "Documents");
                        } catch (Exception e) {
                            LogUtil.d("WhiteboardActivity", "Exception while compressing the image: " + e.getMessage());
                        }
                    } else {
                        File file = new File(path);

                        if (file != null) {
                            LogUtil.d("WhiteboardActivity", "UPLOADING VIDEO");
                            uploadFile(file, requestCode == REQUEST_VIDEO_CAPTURE_DIRECT, "Documents");
                        }
                    }
                }
            }
        }

        // Enabling Bluetooth resumes the pen connection flow at its next check.
        if (requestCode == BT_ENABLE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                connectMagicPen();
            }
        }

        // Handle images selection from outside sources
        EasyImage.handleActivityResult(requestCode, resultCode, resultData, this, new DefaultCallback() {
            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                //Handle the image
                uploadFile(imageFile, SessionManager.getInstance().isDirect(), "Documents");
            }
        });
    }

    /**
     * Upload file
     *
     * @param file File
     */
    private void uploadFile(File file, boolean direct, String folder) {
        // Offline, the file's absolute path is used as its id and the document is listed locally;
        // direct files go on the page, and others switch the file manager to Documents. Online,
        // the file is uploaded first. A direct file is then listed and placed. Otherwise the
        // document is registered and its file set on the server, and only after both succeed is it
        // listed and the file manager switched to its folder.
        if (ConnectionManager.isOffline()) {
            String fileId = file.getAbsolutePath();
            MeetingDocument meetingDocument = new MeetingDocument(file.getName(), folder, fileId);
            whiteboardManager.getListMeetingDocument().add(meetingDocument);

            if (direct) {
                calculateSizeAndAddElementToWorkSpace(file, meetingDocument, fileId);
            } else {
                selectDocumentsFileManager();
            }
        } else {
            Snackbar.make(toolbar, String.format(Locale.getDefault(), getString(R.string.file_uploading), file.getName()), Snackbar.LENGTH_SHORT).show();

            new FileServiceManager().upload(this, file, new OnFileServiceEvent() {
                @Override
                public void onError(String errorMessage) {
                    // The service's own message is shown when present, otherwise the generic
                    // upload error.
                    String message = TextUtils.isEmpty(errorMessage) ? getString(R.string.error_upload) : errorMessage;
                    Snackbar.make(toolbar, message, Snackbar.LENGTH_LONG).show();
                }

                @Override
                public void onComplete(String fileId) {
                    // Direct uploads skip registering the document on the server and go straight
                    // to placement.
                    if (direct) {
                        MeetingDocument meetingDocument = new MeetingDocument(file.getName(), folder, fileId);
                        whiteboardManager.getListMeetingDocument().add(meetingDocument);

                        calculateSizeAndAddElementToWorkSpace(file, meetingDocument, fileId);
                    } else {
                        // Two server steps in order: add the document entry, then attach the
                        // uploaded file id to it. A false result or an error at either step shows
                        // the upload error and stops.
                        CommunicationsCenter.getInstance().invokeAddDocument(file.getName(), folder, null, new EventResult() {
                            @Override
                            public void onComplete(boolean result) {
                                if (result) {
                                    CommunicationsCenter.getInstance().invokeSetDocumentFile(file.getName(), folder, fileId, null, new EventResult() {
                                        @Override
                                        public void onComplete(boolean result) {
                                            if (result) {
                                                Snackbar.make(toolbar, String.format(Locale.getDefault(), getString(R.string.file_uploaded), file.getName()), Snackbar.LENGTH_LONG).show();
                                                MeetingDocument meetingDocument = new MeetingDocument(file.getName(), folder, fileId);
                                                whiteboardManager.getListMeetingDocument().add(meetingDocument);

                                                // The file manager switches to the tab of the folder
                                                // that was uploaded to, so the new file is visible.
                                                if (folder.equalsIgnoreCase("Screenshots")) {
                                                    selectScreenshotsFileManager();
                                                } else {
                                                    selectDocumentsFileManager();
                                                }
                                            } else {
                                                Snackbar.make(toolbar, R.string.error_upload, Snackbar.LENGTH_LONG).show();
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            Snackbar.make(toolbar, R.string.error_upload, Snackbar.LENGTH_LONG).show();
                                        }
                                    });
                                } else {
                                    Snackbar.make(toolbar, R.string.error_upload, Snackbar.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                Snackbar.make(toolbar, R.string.error_upload, Snackbar.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Measures the document, then places it with no drop point. PDFs are measured from the first
     * page in points. Anything else is loaded as a file through Glide and decoded, using the
     * bitmap's size after orientation handling when a bitmap results, and otherwise the decoder's
     * outWidth and outHeight. Sizes of 0 or less keep the stored values.
     */
    private void calculateSizeAndAddElementToWorkSpace(File file, MeetingDocument meetingDocument, String fileId) {
        if (meetingDocument.getName().endsWith("pdf")) {
            try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(Uri.fromFile(file), "r")) {
                PdfiumCore pdfiumCore = new PdfiumCore(getContext());
                PdfDocument pdfDocument = pdfiumCore.newDocument(pfd);
                try {
                    pdfiumCore.openPage(pdfDocument, 0);
                    int width = pdfiumCore.getPageWidthPoint(pdfDocument, 0);
                    int height = pdfiumCore.getPageHeightPoint(pdfDocument, 0);

                    if (width > 0) {
                        meetingDocument.setWidth(width);
                    }

                    if (height > 0) {
                        meetingDocument.setHeight(height);
                    }
                } finally {
                    // The document is closed also when a step above fails; the file when the outer try ends.
                    pdfiumCore.closeDocument(pdfDocument);
                }
            } catch (Exception ex) {

                Log.d("PDF Exception", ex.getMessage());
                ex.printStackTrace();

            }

            // The element is added even when measuring failed, using the document's stored size.
            addElementToWorkSpace(calculateElementInfoFromDrag(meetingDocument, null), fileId);
        } else {
            Glide.with(getContext()).asFile().load(file).into(new SimpleTarget<File>() {
                @Override
                public void onResourceReady(@NonNull File fileLoaded,
                                            @Nullable Transition<? super File> transition) {

                    // Default options decode the full bitmap and also fill outWidth and outHeight,
                    // which stay in use if orientation handling yields no bitmap.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap retrievedBitmap = BitmapFactory.decodeFile(fileLoaded.getAbsolutePath(), options);

                    int width = options.outWidth;
                    int height = options.outHeight;

                    LogUtil.d("WhiteboardActivity", "FILE BITMAP WIDTH: " + width);
                    LogUtil.d("WhiteboardActivity", "FILE BITMAP HEIGHT: " + height);

                    // After orientation handling, a rotated photo reports its turned width and
                    // height, for example 3000x4000 instead of 4000x3000.
                    retrievedBitmap = ImageUtil.manageBitmapOrientation(retrievedBitmap, fileLoaded.getAbsolutePath());

                    if (retrievedBitmap != null) {
                        width = retrievedBitmap.getWidth();
                        height = retrievedBitmap.getHeight();
                    }

                    LogUtil.d("WhiteboardActivity", "ROTATED BITMAP WIDTH: " + width);
                    LogUtil.d("WhiteboardActivity", "ROTATED BITMAP HEIGHT: " + height);

                    if (width > 0) {
                        meetingDocument.setWidth(width);
                    }

                    if (height > 0) {
                        meetingDocument.setHeight(height);
                    }

                    addElementToWorkSpace(calculateElementInfoFromDrag(meetingDocument, null), fileId);
                }
            });
        }
    }

    @OnClick(R.id.buttonDocumentsFileManager)
    protected void selectDocumentsFileManager() {
        // Selecting a tab sets the filter, restyles both tab buttons, and rebuilds and refreshes
        // the grid.
        filterFilemanagerDocuments = true;
        updateToolbarFilemanager();

        filterListMeetingDocument();
        refreshFileManager();
    }

    @OnClick(R.id.buttonScreenshotsFileManager)
    protected void selectScreenshotsFileManager() {
        filterFilemanagerDocuments = false;
        updateToolbarFilemanager();

        filterListMeetingDocument();
        refreshFileManager();
    }

    /**
     * The active tab gets the toolbar background and dark text; the other gets the plain
     * background and lighter text.
     */
    private void updateToolbarFilemanager() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (filterFilemanagerDocuments) {
                    buttonDocumentsFileManager.setBackgroundResource(R.drawable.back_bottom_minitoolbar);
                    buttonDocumentsFileManager.setTextColor(ContextCompat.getColor(WhiteboardActivity.this, R.color.grey_900));

                    buttonScreenshotsFileManager.setBackgroundResource(R.color.general_back);
                    buttonScreenshotsFileManager.setTextColor(ContextCompat.getColor(WhiteboardActivity.this, R.color.grey_600));
                } else {
                    buttonScreenshotsFileManager.setBackgroundResource(R.drawable.back_bottom_minitoolbar);
                    buttonScreenshotsFileManager.setTextColor(ContextCompat.getColor(WhiteboardActivity.this, R.color.grey_900));

                    buttonDocumentsFileManager.setBackgroundResource(R.color.general_back);
                    buttonDocumentsFileManager.setTextColor(ContextCompat.getColor(WhiteboardActivity.this, R.color.grey_600));
                }
            }
        });
    }

    // endregion

    @OnClick(R.id.buttonToogleMenuFileManager)
    protected void toogleMenuFileManager() {
        // Flips the add-file menu between visible and gone.
        menuFileManager.setVisibility(menuFileManager.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    protected void openMenuFileManager() {
        menuFileManager.setVisibility(View.VISIBLE);
    }

    // region FILES

    @OnClick(R.id.buttonChooseFileFileManager)
    protected void buttonChooseFileFileManager() {
        // Each menu action first toggles the menu, hiding it, then starts its pick or capture
        // without direct placement.
        toogleMenuFileManager();
        performFileSearch(false);
    }

    @OnClick(R.id.buttonChooseImageFileManager)
    protected void buttonChooseImageFileManager() {
        toogleMenuFileManager();
        performImageFileSearch(false);
    }

    @OnClick(R.id.buttonTakePhotoFileManager)
    protected void buttonTakePhotoFileManager() {
        toogleMenuFileManager();
        takePhoto(false);
    }

    @OnClick(R.id.buttonTakeVideoFileManager)
    protected void buttonTakeVideoFileManager() {
        toogleMenuFileManager();
        takeVideo(false);
    }

    /**
     * SHOOT A PICTURE FROM THE CAMERA WITH THE AMAZING EasyImage LIB
     */
    private void takePhoto(boolean direct) {

        // Needs both CAMERA and storage. The direct flag is stored in SessionManager, where the
        // EasyImage callback in onActivityResult reads it back.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            SessionManager.getInstance().setDirect(direct);
            EasyImage.openCamera(this, 7459);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, direct ? PERMISSIONS_REQUEST_CAMERA_IMAGE_DIRECT : PERMISSIONS_REQUEST_CAMERA_IMAGE);
        }

    }

    /**
     * SHOOT A VIDEO FROM THE CAMERA WITH THE SYSTEM VIDEO CAPTURE INTENT
     */
    private void takeVideo(boolean direct) {

        // Launches only if some app handles video capture; otherwise nothing happens and no
        // message is shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(takeVideoIntent, direct ? REQUEST_VIDEO_CAPTURE_DIRECT : REQUEST_VIDEO_CAPTURE);
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, direct ? PERMISSIONS_REQUEST_CAMERA_VIDEO_DIRECT : PERMISSIONS_REQUEST_CAMERA_VIDEO);
        }

    }

    // endregion

    // region ACTION BUTTONS SELECTED ELEMENT

    @OnClick(R.id.buttonCopyElement)
    protected void copyElement() {
        // Clones the selected element with its own copy of the file: the file is downloaded and
        // uploaded again for a new id. A new element is added with a fresh key, the original's
        // state, sizes and position, and a z-index one above the current maximum. After the add
        // and file steps succeed, the clone is selected and moved to the front. Any transfer error
        // only hides progress.
        if (whiteboardManager.getSelectedElementKey() != null) {
            showProgress();
            ElementInfo ei = whiteboardManager.getSelectedElementInfo();
            FileServiceManager fileServiceManager = new FileServiceManager();
            fileServiceManager.download(getContext(), ei.getFileId(), new OnFileServiceEvent() {
                @Override
                public void onError(String message) {
                    hideProgress();
                }

                @Override
                public void onComplete(String fileId) {
                    FileServiceManager fileServiceManager = new FileServiceManager();
                    fileServiceManager.upload(getContext(), new File(getFilesDir(), fileId), new OnFileServiceEvent() {
                        @Override
                        public void onError(String message) {
                            hideProgress();
                        }

                        @Override
                        public void onComplete(String fileId) {

                            hideProgress();

                            ElementInfo elementInfo = new ElementInfo();
                            elementInfo.setKey(UUID.randomUUID().toString());
                            elementInfo.setState(ei.getState());
                            elementInfo.setContainerSize(ei.getContainerSize());
                            elementInfo.setSize(ei.getSize());
                            elementInfo.setFileId(fileId);
                            elementInfo.setPdfFileId(fileId);
                            elementInfo.setManipulationData(ei.getManipulationData());
                            elementInfo.setName(ei.getName());
                            elementInfo.setCurrentIndex(whiteboardManager.getMaxZIndex() + 1);
                            elementInfo.setZIndex(whiteboardManager.getMaxZIndex() + 1);

                            // The clone sits exactly over the original. The check guards against
                            // the element not being in the map when the callback runs.
                            addElementToWorkSpace(elementInfo, elementInfo.getFileId(), () -> {

                                if (whiteboardManager.getElementsList().containsKey(elementInfo.getKey())) {

                                    Log.d("WhiteboardActivity", "Selecting element we just created");
                                    ElementLayout clonedElementLayout = whiteboardManager.getElementsList().get(elementInfo.getKey());
                                    ElementLayout.setSelectedElementLayout(clonedElementLayout);

                                    Log.d("WhiteboardActivity", "Moving the element on front");
                                    moveFront();
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    @OnClick(R.id.buttonEditElement)
    public void editElement() {
        editElement(true);
    }

    /**
     * Text elements open an edit dialog, and the new text is uploaded as a new file; once the
     * server accepts it as the element's file, it is shown and set locally. Other types toggle
     * edit through editSelection: switching on hides the page canvases, selects drawing and hides
     * the fab; switching off brings back the canvases and the fab with selection. The text path
     * returns before the menu rebuild.
     */
    public void editElement(boolean updateOtherClients) {
        LogUtil.d("WhiteboardActivity", "editElement() - STARTING EDIT ELEMENT - NEED TO UPDATE OTHER CLIENTS: " + updateOtherClients);

        if (ElementLayout.getSelectedElementLayout() != null) {
            final ElementLayout startingElement = ElementLayout.getSelectedElementLayout();
            LogUtil.d("WhiteboardActivity", "editElement() - startingElement: " + startingElement + " of TYPE: " + startingElement.getElementType().name());

            // Text content is the layout's first child; if that is not a TextView, nothing is
            // edited.
            if (startingElement.getElementType() == ElementType.TEXT) {
                final View v = startingElement.getChildAt(0);
                if (v != null && v instanceof TextView) {
                    final TextView textView = (TextView) v;
                    new DialogEditText().show(this, textView.getText().toString(), text -> {
                        final String fileName = String.format("text-%s.txt", UUID.randomUUID());
                        File file = FileUtil.createTextFile(getContext(), fileName, text);
                        if (file != null) {
                            FileServiceManager fileServiceManager = new FileServiceManager();
                            fileServiceManager.upload(getContext(), file, new OnFileServiceEvent() {
                                @Override
                                public void onError(String message) {
                                    String error = !TextUtils.isEmpty(message) ? message : getString(R.string.error_upload);
                                    Snackbar.make(toolbar, error, Snackbar.LENGTH_LONG).show();
                                }

                                @Override
                                public void onComplete(String fileId) {
                                    ElementInfo elementInfo = startingElement.getElementInfo();
                                    if (elementInfo != null) {
                                        CommunicationsCenter.getInstance().invokeSetPageElementFiles(whiteboardManager.getSelectedPageKey(),
                                                elementInfo.getKey(), fileId, fileId, null, new EventResult() {

                                                    @Override
                                                    public void onComplete(boolean result) {
                                                        if (result) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    textView.setText(text);
                                                                    whiteboardManager.setPageElementFiles(whiteboardManager.getSelectedPageKey(),
                                                                            elementInfo.getKey(), fileId, fileId, elementInfo.getCurrentIndex());
                                                                }
                                                            });
                                                        } else {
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
                            });
                        }
                    });
                }
                return;
            } else {

                LogUtil.d("WhiteboardActivity", "editElement() - editSelection START WITH UPDATE OTHER CLIENTS: " + updateOtherClients +
                        " ----------------------------------------");
                // The returned flag says whether edit mode changed; when false, the screen is left
                // as it is.
                boolean editSelection = whiteboardManager.editSelection(updateOtherClients);
                LogUtil.d("WhiteboardActivity", "editElement() - editSelection STOP ----------------------------------------");

                LogUtil.d("WhiteboardActivity", "editElement() - editSelection returned: " + editSelection);

                if (editSelection) {
                    LogUtil.d("WhiteboardActivity", "editElement() - whiteboardManager.isElementEdit(): " + whiteboardManager.isElementEdit());
                    if (whiteboardManager.isElementEdit()) {
                        LogUtil.d("WhiteboardActivity", "editElement() - EDIT: TRUE");
                        LogUtil.d("WhiteboardActivity", "editElement() - Hide the canvasWorkspace and canvasWorkspaceHighlight, select DRAW and hide the fab");

                        canvasWorkspace.setVisibility(View.INVISIBLE);
                        canvasWorkspaceHighlight.setVisibility(View.INVISIBLE);

                        selectDraw();

                        fabMenu.setVisibility(View.INVISIBLE);
                        // A fullscreen PDF keeps its fullscreen bar and shows the page-mode
                        // button; a windowed PDF hides the bar.
                        if (startingElement.getElementType() == ElementType.PDF) {
                            boolean isFullscreen = startingElement.getElementState() != null && startingElement.getElementState().getInFullscreen();
                            if (isFullscreen) {

                                selectDraw();
                                showFullscreenButtonPage();

                            } else {
                                showFullscreenContainer(false);
                            }
                        }
                    } else {
                        LogUtil.d("WhiteboardActivity", "editElement() - EDIT: FALSE");
                        LogUtil.d("WhiteboardActivity", "editElement() - Show the canvasWorkspace and canvasWorkspaceHighlight, select SELECTION and show the fab");

                        canvasWorkspace.setVisibility(View.VISIBLE);
                        canvasWorkspaceHighlight.setVisibility(View.VISIBLE);

                        selectSelection();

                        fabMenu.setVisibility(View.VISIBLE);
                    }

                }
            }
        }

        invalidateOptionsMenu();
    }

    @OnClick(R.id.buttonPlayElement)
    protected void playElement() {
        // A fullscreen video plays in place, and the play button swaps for stop. Any other
        // element, or a video not in fullscreen, opens in a player dialog.
        if (whiteboardManager.getSelectedElementKey() != null) {
            ElementLayout startingElement = ElementLayout.getSelectedElementLayout();
            if (startingElement != null) {
                if (startingElement.getElementState() != null && startingElement.getElementState().getInFullscreen() && startingElement.getElementType() == ElementType.MP4) {
                    RelativeLayout videoContainer = (RelativeLayout) startingElement.getContentView();
                    PlayerView playerView = (PlayerView) videoContainer.getChildAt(0);
                    if (playerView.getPlayer() != null) {
                        playerView.getPlayer().setPlayWhenReady(true);
                        buttonPlayElement.setVisibility(View.GONE);
                        buttonStopElement.setVisibility(View.VISIBLE);
                    }
                } else {
                    PlayerDialogFragment.Companion.newInstance(startingElement)
                            .show(getSupportFragmentManager(), "playDialog");
                }
            }
        }
    }

    @OnClick(R.id.buttonStopElement)
    protected void stopElement() {
        // Pauses an in-place video, swaps the buttons back and brings the element to the front.
        if (whiteboardManager.getSelectedElementKey() != null) {
            ElementLayout startingElement = ElementLayout.getSelectedElementLayout();
            if (startingElement != null && startingElement.getElementType() == ElementType.MP4) {
                RelativeLayout videoContainer = (RelativeLayout) startingElement.getContentView();
                PlayerView playerView = (PlayerView) videoContainer.getChildAt(0);
                if (playerView != null && playerView.getPlayer() != null) {
                    playerView.getPlayer().setPlayWhenReady(false);
                    buttonPlayElement.setVisibility(View.VISIBLE);
                    buttonStopElement.setVisibility(View.GONE);
                }
                moveFront();
            }
        }
    }

    /**
     * Switches the UI around the selected element as paging turns on or off, with extra handling
     * for PDFs, images and videos.
     */
    private void renderUiWhenPaging(ElementLayout elementLayout, boolean isPaging) {

        if (elementLayout == null) {
            LogUtil.d("WhiteboardActivity", "renderUiWhenPaging() - elementLayout was null");
            return;
        }

        boolean isFullscreen = elementLayout.getElementState() != null && elementLayout.getElementState().getInFullscreen();

        if (isPaging) {
            LogUtil.d("WhiteboardActivity", "renderUiWhenPaging() - PAGING: TRUE");


            // Paging lifts the element's content to z 1000 and its canvas to 1001 and disables the
            // canvas. Images are fitted to their box.
            if (elementLayout.getChildCount() > 0) {
                final View v = elementLayout.getChildAt(0);
                if (v != null) {
                    v.setZ(1000);
                    v.invalidate();
                    v.requestLayout();
                    LogUtil.d("WhiteboardActivity", "renderUiWhenPaging() - startingElement first child, which is now put at z: 999.01");
                }

                if (elementLayout.getElementType() == ElementType.IMAGE && v instanceof ImageView) {
                    ImageView imageView = (ImageView) v;
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                if (elementLayout.getElementType() == ElementType.PDF && v instanceof PDFView) {

                    LogUtil.d("WhiteboardActivity", "pagingElement() - startingElement canvas is a PDF, in a container with size: [" + containerWorkspace.getLayoutParams().width + ", " + containerWorkspace.getLayoutParams().height + "]");

                    int currentIndex = 0;
                    if (elementLayout.getElementState() != null) {
                        currentIndex = elementLayout.getElementState().getCurrentIndex();
                    }

                    final PDFView pdfView = (PDFView) v;
                    pdfView.resetZoom();
                    pdfView.setEnabled(false);
                    // While paging a PDF, the PDF view itself is disabled and swipes on the
                    // workspace change pages instead: a right swipe goes back one page, a left
                    // swipe forward one.
                    containerWorkspace.setOnTouchListener(new OnSwipeTouchListener(getContext()) {

                        @Override
                        public void onSwipeRight() {
                            pdfView.jumpTo(pdfView.getCurrentPage() - 1, false);
                        }

                        @Override
                        public void onSwipeLeft() {
                            pdfView.jumpTo(pdfView.getCurrentPage() + 1, false);
                        }

                    });
                }

                elementLayout.getCanvasView().setZ(1000 + 1f);
                elementLayout.getCanvasView().setEnabled(false);
                LogUtil.d("WhiteboardActivity", "renderUiWhenPaging() - startingElement canvas is now put at z: 999.02 and disabled");
            }

            LogUtil.d("WhiteboardActivity", "renderUiWhenPaging() - Hiding canvas, selecting PAGING tools and hide the others, hide the fab");
            canvasWorkspace.setVisibility(View.INVISIBLE);
            canvasWorkspaceHighlight.setVisibility(View.INVISIBLE);


            // A fullscreen PDF keeps only the fullscreen bar. A windowed PDF resets the tool to
            // NONE first, so that selectSelection sees a change and slides the bars.
            if (elementLayout.getElementType() == ElementType.PDF) {
                if (isFullscreen) {


                    hideAllToolsButFullscreen();
                    showFullscreenButtonEdit();
                } else {
                    showFullscreenContainer(false);
                    whiteboardManager.setSelectedTools(WhiteboardManager.Tools.NONE);
                    selectSelection();
                }
            }
            // Videos keep the selection bar up, since it holds the play and stop buttons.
            if (elementLayout.getElementType() == ElementType.MP4) {
                UtilUi.slideToTop(containerBottomBarSelection);
            }

            fabMenu.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.d("WhiteboardActivity", "renderUiWhenPaging() - PAGING: FALSE");
            LogUtil.d("WhiteboardActivity", "renderUiWhenPaging() - Show the canvas, refresh, select SELECTION and show the fab");

            // Leaving paging for a PDF keeps its content disabled and turns its canvas back on.
            if (elementLayout.getElementType() == ElementType.PDF) {
                elementLayout.getChildAt(0).setEnabled(false);
                elementLayout.getCanvasView().setEnabled(true);

                if (isFullscreen) {
                    hideAllToolsButFullscreen();
                } else {
                    showFullscreenContainer(false);
                    whiteboardManager.setSelectedTools(WhiteboardManager.Tools.NONE);
                    selectSelection();
                }
            }

            canvasWorkspace.setVisibility(View.VISIBLE);
            canvasWorkspaceHighlight.setVisibility(View.VISIBLE);
            whiteboardManager.refreshCanvas();


            fabMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Method invoked when the user hit the button - [this will need to trigger an event to the other clients]
     */
    @OnClick(R.id.buttonPageElement)
    public void pagingElement() {
        pagingElement(true);
    }

    /**
     * @param updateOtherClients if true, we need to update the other clients
     */
    @SuppressLint("ClickableViewAccessibility")
    public void pagingElement(boolean updateOtherClients) {

        // The UI changes only when pagingSelection returns true. The menu is rebuilt whenever an
        // element is selected.
        LogUtil.d("WhiteboardActivity", "pagingElement() - STARTING PAGING ELEMENT - NEED TO UPDATE OTHER CLIENTS: " + updateOtherClients);

        LogUtil.d("WhiteboardActivity", "pagingElement() - START pagingSelection() WITH UPDATE OTHER CLIENTS: " + updateOtherClients +
                " ----------------------------------------------");
        boolean pageSelection = whiteboardManager.pagingSelection(updateOtherClients);
        LogUtil.d("WhiteboardActivity", "pagingElement() - STOP pagingSelection() ----------------------------------------------");

        LogUtil.d("WhiteboardActivity", "pagingElement() - pageSelection returned: " + pageSelection);

        ElementLayout startingElement = ElementLayout.getSelectedElementLayout();
        if (startingElement != null) {
            if (pageSelection) {
                boolean isFullscreen = startingElement.getElementState() != null && startingElement.getElementState().getInFullscreen();
                LogUtil.d("WhiteboardActivity", "pagingElement() - whiteboardManager.isElementPaging(): " + whiteboardManager.isElementPaging());
                LogUtil.d("WhiteboardActivity", "pagingElement() - FULLSCREEN " + isFullscreen);
                LogUtil.d("WhiteboardActivity", "pagingElement() - startingElement TYPE: " + startingElement.getElementType());

                renderUiWhenPaging(startingElement, whiteboardManager.isElementPaging());
            }
            invalidateOptionsMenu();
        }
    }

    // endregion

    // region INDEX OPERATIONS

    @OnClick(R.id.buttonMoveBack)
    protected void moveBack() {
        // Sets z to one below the current minimum (a minimum of 2 gives 1), in both state and
        // info, before updateElement applies it.
        if (whiteboardManager.getSelectedElementKey() != null) {
            ElementLayout elementLayout = ElementLayout.getSelectedElementLayout();
            if (elementLayout != null) {
                if (elementLayout.getElementState() != null && elementLayout.getElementInfo() != null) {
                    elementLayout.getElementState().setZIndex(whiteboardManager.getMinZIndex() - 1);
                    elementLayout.getElementInfo().setZIndex(whiteboardManager.getMinZIndex() - 1);
                    whiteboardManager.updateElement(elementLayout);
                }
            }
        }
    }

    @OnClick(R.id.buttonMoveFront)
    protected void moveFront() {
        // Sets z to one above the current maximum (a maximum of 5 gives 6), in both state and
        // info, before updateElement applies it.
        if (whiteboardManager.getSelectedElementKey() != null) {
            ElementLayout elementLayout = ElementLayout.getSelectedElementLayout();
            if (elementLayout != null) {
                if (elementLayout.getElementState() != null && elementLayout.getElementInfo() != null) {
                    elementLayout.getElementState().setZIndex(whiteboardManager.getMaxZIndex() + 1);
                    elementLayout.getElementInfo().setZIndex(whiteboardManager.getMaxZIndex() + 1);
                    whiteboardManager.updateElement(elementLayout);
                }
            }
        }
    }

    /**
     * Delete the selected element, if it is set
     */
    @OnClick(R.id.ibDelete)
    protected void deleteElement() {
        if (whiteboardManager.getSelectedElementKey() != null)
        {
            // Progress covers the wait for the server; an error only hides it and leaves the
            // element in place.
            showProgress();
            final String pageKey = whiteboardManager.getSelectedPageKey();
            final String elementKey = whiteboardManager.getSelectedElementKey();
            CommunicationsCenter.getInstance().invokeDeleteElementFromPage(
                    pageKey,
                    elementKey,
                    null, new EventResult(){

                        @Override
                        public void onComplete(boolean result)
                        {
                            hideProgress();
                            if (result)
                            {
                                // Local state changes only after the back end confirms the delete.
                                // The page and element keys are the ones captured at click time,
                                // so a selection made while the reply was on its way is kept.
                                whiteboardManager.deleteElementFromPage(
                                        pageKey,
                                        elementKey,
                                        null, null);
                                if (elementKey.equals(whiteboardManager.getSelectedElementKey())) whiteboardManager.setSelectedElementKey(null);
                            }

                        }

                        @Override
                        public void onError(Throwable error)
                        {
                            hideProgress();
                        }
                    });
        }
    }

    /**
     * Method that returns a base meeting name
     * @return the base meeting name
     */
    public String getBaseMeetingName() {
        // Day/month/year and 24-hour time in the default locale. The slashes and colon become part
        // of the name.
        return String.format("Meeting (%s)", new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date()));
    }

    /**
     * Request permissions for the Jitsi WebRTC
     * @param permissions array of permissions
     * @param requestCode request code
     * @param listener the listener
     */
    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        Log.d("WhiteboardActivity", "requestPermissions jitsi");
        JitsiMeetActivityDelegate.requestPermissions(this, permissions, requestCode, listener);
    }

    /**
     * Load and display a new jitsi view with the given url
     * @param completeUrl the complete url of the conference
     */
    public void addJitsiView(String completeUrl) {
        // The fragment is created and attached only once; later calls only rebuild the menu. When
        // the conference terminates, the fragment is removed through resetJitsiView, and the
        // observer is tied to this activity's lifecycle.
        runOnUiThread(() -> {
            Log.d("WhiteboardActivity", "Adding Jitsi view: " + completeUrl);
            JitsiMeetConferenceOptions options
                    = new JitsiMeetConferenceOptions.Builder()
                    .setRoom(completeUrl)
                    .setWelcomePageEnabled(false)
                    .build();
            // Create the fragment
            if (jitsiFragmentInstance == null) {
                jitsiFragmentInstance = JitsiFragment.Companion.newInstance(
                        options,
                        webConferenceWrapper,
                        webConferenceWrapperPipParams);

                // Bind fragment to web conference wrapper
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.webConferenceWrapper, jitsiFragmentInstance)
                        .commit();

                // Observe if conference is terminated
                // to update consequently the view
                jitsiFragmentInstance.isConferenceTerminated().observe(this, terminated -> {
                    if (terminated != null && terminated) {
                        // Reset view if jitsi conference has terminated
                        resetJitsiView();
                    }
                });
            }

            // Update menu to show the new menu item for toggling the web conference
            invalidateOptionsMenu();
        });
    }

    /**
     * Remove web conference view if present
     */
    public void resetJitsiView() {
        // Safe to call repeatedly: once the reference is cleared, further calls do nothing.
        if (jitsiFragmentInstance != null) {
            // Reset view
            jitsiFragmentInstance.resetJitsiView();
            jitsiFragmentInstance = null;

            // Update menu to hide the new menu item for toggling the web conference
            invalidateOptionsMenu();
        }
    }

    /**
     * Method called after selecting a page: sends the selection and loads the page
     */
    @Override
    public void onPageSelected(Page selectedPage) {

        // Check if that user is in 'edit' mode
        if (ConnectionManager.isCanWrite())
        {
            // If the user is in 'edit' mode, it can change
            // the page, so we invoke and send the message
            Log.d("WhiteboardActivity", "The user can select and invoke the page change message");

            // The selection is sent first. Only after the server accepts it is the key set
            // locally, that one page loaded and its thumb refreshed.
            if (selectedPage != null) {

                Log.d("WhiteboardActivity", "Selected page: " + selectedPage.toString());
                final String selectedPageKey = selectedPage.getPageKey();

                CommunicationsCenter.getInstance().invokeSelectPage(selectedPageKey, new EventResult() {
                    @Override
                    public void onComplete(boolean result) {
                        runOnUiThread(() -> {
                            if (result) {
                                // Selection confirmed on back end
                                Log.d("WhiteboardActivity", "Selected existing page with key: " + selectedPageKey);
                                whiteboardManager.setSelectedPageKey(selectedPageKey);
                                loadAndRenderPageItem(selectedPageKey, () -> updatePageThumb());
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable error) {
                        Log.d("WhiteboardActivity", "Error while selecting existing page with key: " + selectedPageKey + " - " + error.getLocalizedMessage());
                    }
                });
            }

        }
        else
        {
            // If the user is not in 'edit' mode, it cannot change the page
            Log.d("WhiteboardActivity", "The user cannot select a different page");
        }


    }

    /**
     * Load pages from whiteboard data and compare it to the pages adapter content
     */
    private void loadPagesFromWhiteboardData() {

        // Get the current Pages
        String selectedPage = whiteboardManager.getSelectedPageKey();

        // Reconciles the pages list with the manager's page map. For example, adapter keys [A, B]
        // and map keys [B, C] with C selected: A is removed, C is added with a fresh screenshot,
        // and B is kept.
        LinkedTreeMap pages = whiteboardManager.getPages();
        List<Page> adapterPages = pagesAdapter.getPages();

        //check the keys on adapter pages
        List<String> adapterPagesKeys = new ArrayList<>();
        for (Page page: adapterPages) {
            adapterPagesKeys.add(page.getPageKey());
        }

        Log.d("WhiteboardActivity", "ADAPTER PAGES: " + adapterPagesKeys.toString());

        //create a pages keys from current
        List<String> currentPagesKeys = new ArrayList<>();

        if (pages != null && pages.size() > 0) {

            Iterator it = pages.keySet().iterator();
            while (it.hasNext()) {
                String pageKey = (String) it.next();
                currentPagesKeys.add(pageKey);

            }
        }

        Log.d("WhiteboardActivity", "CURRENT PAGES: " + currentPagesKeys.toString());

        // compare and check the differences
        List<String> notInAdapter = new ArrayList<>();
        // Keys present in both lists are kept in the list and not refreshed.
        for (String currentPagesKey : currentPagesKeys) {
            if (!adapterPagesKeys.contains(currentPagesKey)){
                notInAdapter.add(currentPagesKey);
            }
        }

        Log.d("WhiteboardActivity", "NOT IN ADAPTER: " + notInAdapter.toString());

        List<String> notInCurrentPages = new ArrayList<>();
        for (String adapterPagesKey : adapterPagesKeys) {
            if (!currentPagesKeys.contains(adapterPagesKey)){
                notInCurrentPages.add(adapterPagesKey);
            }
        }

        Log.d("WhiteboardActivity", "NOT IN CURRENT PAGES: " + notInCurrentPages.toString());

        for (String toBeDeleted: notInCurrentPages) {
            Log.d("WhiteboardActivity", "REMOVE PAGE: " + toBeDeleted);
            pagesAdapter.removePage(toBeDeleted);
        }

        for (String toBeAddedOrUpdated : notInAdapter) {

            // A selected page that is new to the list gets a screenshot of the workspace, which is
            // not uploaded.
            if (toBeAddedOrUpdated.equals(selectedPage)) {

                Log.d("WhiteboardActivity", "UPDATE SELECTED PAGE: " + toBeAddedOrUpdated);
                updatePageThumb(false);
            }
            else {
                Log.d("WhiteboardActivity", "ADD NEW PAGE: " + toBeAddedOrUpdated);
                // Other new pages appear first without an image, then receive their stored thumb
                // if the page data has a ThumbFileId.
                pagesAdapter.updatePageImage(toBeAddedOrUpdated, null);

                LinkedTreeMap page = (LinkedTreeMap) pages.get(toBeAddedOrUpdated);

                if (page != null) {

                    // if the page has a thumb, download it and update the page image
                    String thumbId = (String) page.get("ThumbFileId");
                    if (!TextUtils.isEmpty(thumbId)) {
                        Log.d("WhiteboardActivity", "NEW PAGE HAS THUMB: " + thumbId);
                        downloadPageThumb(thumbId, (file) -> {
                            pagesAdapter.updatePageImage(toBeAddedOrUpdated, file);
                        });
                    }

                }
            }
        }

        // always set selected
        pagesAdapter.setSelectedPage(selectedPage);

    }

    /**
     * Update the thumb image for the given selected page.
     */
    private void updatePageThumb(boolean mustSendThumb) {
        // Make the screenshot and update the page
        final String currentPageKey = whiteboardManager.getSelectedPageKey();
        // Captures containerWorkspace. A failed capture leaves the thumb unchanged and sends
        // nothing.
        LogUtil.d("WhiteboardActivity", "UPDATING SCREENSHOT OF SELECTED PAGE: " + currentPageKey);
        File screenShotFile = retrieveScreenshot();
        if (screenShotFile != null)
            updatePageThumb(currentPageKey, screenShotFile, mustSendThumb);
    }

    /**
     * Update the thumb image for the selected page.
     */
    private void updatePageThumb() {
        // Captures, shows and uploads the selected page's thumb.
        updatePageThumb(true);
    }

    /**
     * Update the thumb image for the given page key.
     * @param pageKey the page key to update
     */
    private void updatePageThumb(String pageKey, boolean mustSendThumb) {
        // Captures whatever the workspace shows now; it reflects the page with this key only when
        // that page is the one rendered.
        LogUtil.d("WhiteboardActivity", "UPDATING SCREENSHOT OF PAGE: " + pageKey);
        File screenShotFile = retrieveScreenshot(containerWorkspace);
        updatePageThumb(pageKey, screenShotFile, mustSendThumb);
    }

    /**
     * Update the thumb image for the given page key.
     * @param pageKey the page key to update
     */
    private void updatePageThumb(String pageKey) {
        updatePageThumb(pageKey, true);
    }

    /**
     * Update the thumb image for the given page key with the given file.
     * @param pageKey the page key to update
     * @param file the file with the image
     * @param mustSendThumb true to upload the thumb and send it as the page thumb
     */
    private void updatePageThumb(String pageKey, File file, boolean mustSendThumb) {
        LogUtil.d("WhiteboardActivity", "UPDATING SCREENSHOT OF PAGE: " + pageKey);
        // A null key or file skips both the local image update and the upload.
        if (pageKey != null && file != null)
        {
            pagesAdapter.updatePageImage(pageKey, file);

            // The thumb is uploaded and sent only when online and asked to. Upload errors show a
            // snackbar; send errors are only logged.
            if (mustSendThumb && !ConnectionManager.isOffline()) {
                FileServiceManager fileServiceManager = new FileServiceManager();
                fileServiceManager.upload(this, file, new OnFileServiceEvent() {
                    @Override
                    public void onError(String message) {
                        Snackbar.make(toolbar, TextUtils.isEmpty(message) ? getString(R.string.error_upload) : message, Snackbar.LENGTH_LONG).show();
                        LogUtil.d("WhiteboardActivity", "Error while uploading thumbnail for page: " + pageKey + " with file: " + file.getAbsolutePath());
                    }

                    @Override
                    public void onComplete(String fileId) {
                        LogUtil.d("WhiteboardActivity", "Uploaded file at location: " + fileId);

                        CommunicationsCenter.getInstance().invokeSetPageThumb(pageKey, fileId, new EventResult() {
                            @Override
                            public void onComplete(boolean result) {
                                LogUtil.d("WhiteboardActivity", "Thumb file: " + fileId + " sent with success");
                            }

                            @Override
                            public void onError(Throwable error) {
                                LogUtil.d("WhiteboardActivity", "Error while sending thumb file: " + fileId);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Update the thumb image for the given page key with the given file.
     * @param pageKey the page key to update
     * @param file the file with the image
     */
    private void updatePageThumb(String pageKey, File file) {
        updatePageThumb(pageKey, file, true);
    }

    private void manageReceivedPageThumb(String pageKey, String fileId) {

        // Thumbs received from other clients are shown but not sent again.
        downloadPageThumb(fileId, (localFile) -> {
            LogUtil.d("WhiteboardActivity", "Retrieved local thumb file: " + localFile.getAbsolutePath());
            updatePageThumb(pageKey, localFile, false);
        });

    }

    /**
     * Download a thumb file
     * @param fileId the file id to download
     */
    private void downloadPageThumb(String fileId, Action<File> onSuccess) {

        // The downloaded file is looked up in the files directory under the returned id.
        // Exceptions thrown by onSuccess are logged and dropped. Download errors are only logged,
        // so the page keeps its current image.
        FileServiceManager fileServiceManager = new FileServiceManager();
        fileServiceManager.download(this, fileId, new OnFileServiceEvent() {
            @Override
            public void onError(String message) {
                LogUtil.d("WhiteboardActivity", "Error while downloading thumb " + fileId);
            }

            @Override
            public void onComplete(String resultFileId) {
                File downloadedFile = new File(getFilesDir(), resultFileId);
                LogUtil.d("WhiteboardActivity", "Downloaded file: " + downloadedFile.getAbsolutePath());
                if (downloadedFile != null) {
                    try {
                        onSuccess.run(downloadedFile);
                    } catch (Exception e) {
                        LogUtil.d("WhiteboardActivity", "Exception in downloadPageThumb(): " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The LOCAL user wants to create a new page
     */
    @OnClick(R.id.ibPageNewBlank)
    protected void addNewLocalPage() {

        // The new page's key comes from getNextPageId and is used only after the server accepts
        // selecting it. Then the page is loaded, its thumb captured and uploaded, and it is marked
        // selected in the list.
        closePanelPages();

        final String newPageKey = whiteboardManager.getNextPageId();
        LogUtil.d("WhiteboardActivity", "Adding new page with id: " + newPageKey);

        CommunicationsCenter.getInstance().invokeSelectPage(newPageKey, new EventResult() {
            @Override
            public void onComplete(boolean result) {
                runOnUiThread(() -> {
                    if (result) {
                        LogUtil.d("WhiteboardActivity", "Created new page with key: " + newPageKey);
                        whiteboardManager.setSelectedPageKey(newPageKey);
                        loadAndRenderPageItem(newPageKey, () -> {
                            updatePageThumb();
                            pagesAdapter.setSelectedPage(newPageKey);
                        });
                    }
                });
            }

            @Override
            public void onError(Throwable error) {
                LogUtil.d("WhiteboardActivity", "Error while creating new page with key: " + newPageKey + " - " + error.getLocalizedMessage());
            }
        });

    }

    /**
     * The LOCAL user wants to clone the current page
     */
    @OnClick(R.id.ibPageClone)
    protected void cloneLocalPage() {

        closePanelPages();

        final String selectedPageKey = whiteboardManager.getSelectedPageKey();
        final String clonedPageKey = whiteboardManager.getNextPageId();
        Log.d("WhiteboardActivity", "Cloning page " + clonedPageKey + " from existing page with id: " + selectedPageKey);

        // The clone becomes the selected page. Only the clone's thumb is captured and uploaded
        // after rendering.
        CommunicationsCenter.getInstance().invokeClonePage(selectedPageKey, clonedPageKey, new EventResult() {
            @Override
            public void onComplete(boolean result) {
                runOnUiThread(() -> {
                    if (result) {
                        Log.d("WhiteboardActivity", "Cloned new page with key: " + clonedPageKey);
                        whiteboardManager.setSelectedPageKey(clonedPageKey);
                        loadAndRenderPageItem(clonedPageKey, () -> updatePageThumb(clonedPageKey));
                    }
                });
            }

            @Override
            public void onError(Throwable error) {
                Log.d("WhiteboardActivity", "Error while cloning new page with key: " + clonedPageKey + " - " + error.getLocalizedMessage());
            }
        });

    }

    /**
     * The LOCAL user wants to delete the current page
     */
    @OnClick(R.id.ibPageDelete)
    protected void deleteLocalPage() {

        // Refuses when there are no pages or only one, so the whiteboard always keeps at least one
        // page.
        LinkedTreeMap pages = whiteboardManager.getPages();

        if (pages == null || pages.isEmpty()) {
            // Do nothing
        }
        else if (pages.size() == 1) {
            // Only one page is present, nothing needs to be done
            Log.d("WhiteboardActivity", "Only one page is present, not deleting it");
        }
        else {

            closePanelPages();

            final String selectedPageKey = whiteboardManager.getSelectedPageKey();

            Log.d("WhiteboardActivity", "Deleting page " + selectedPageKey);

            String newDefaultKey = "";
            // The fallback is the first key in the map's order that is not the selected one. For
            // example, pages P0, P1, P2 with P0 selected fall back to P1; with P1 selected, they
            // fall back to P0.
            Object[] pagesArray = pages.keySet().toArray();
            for (int i = 0; i < pagesArray.length; i++){
                String key = (String) pagesArray[i];
                if (!key.equals(selectedPageKey)){
                    newDefaultKey = key;
                    break;
                }
            }
            // Retrieve as default page for selection the first page that is not the current one
            String defaultFirstPageKey = newDefaultKey;
            Log.d("WhiteboardActivity", "DEFAULT FIRST PAGE KEY" + defaultFirstPageKey);

            // Otherwise, if there are no more pages, request a new page id
            if (TextUtils.isEmpty(defaultFirstPageKey)) {
                whiteboardManager.getNextPageId();
                Log.d("WhiteboardActivity", "NO MORE PAGES, CREATING NEW ONE: " + defaultFirstPageKey);
            }

            Log.d("WhiteboardActivity", "SELECTED DEFAULT FIRST PAGE: " + defaultFirstPageKey);

            // The fallback page is selected on the back end before the delete is sent. The delete
            // is only invoked from inside this callback, once the back end has accepted the
            // selection, so the two calls are never in flight together.
            CommunicationsCenter.getInstance().invokeSelectPage(defaultFirstPageKey, new EventResult() {
                @Override
                public void onComplete(boolean result) {

                    Log.d("WhiteboardActivity", "Sent select page event before deletion");
                    // If the server refuses the new selection, nothing is deleted.
                    if (!result) return;

                    whiteboardManager.setSelectedPageKey(defaultFirstPageKey);

                    // Delete the previously selected page
                    CommunicationsCenter.getInstance().invokeDeletePage(selectedPageKey, new EventResult() {
                        @Override
                        public void onComplete(boolean result) {
                        runOnUiThread(() -> {
                            if (result) {
                                Log.d("WhiteboardActivity", "Deleted page with key: " + selectedPageKey);
                                // Remove the deleted page from the adapter and the pages data
                                pagesAdapter.removePage(selectedPageKey);
                                // The page leaves both the list and the data before the reload, so
                                // the reconciliation after it finds nothing stale.
                                whiteboardManager.getPages().remove(selectedPageKey);
                                // Initialize the new page
                                loadAndRenderSelectedPage(() -> {
                                    final String newSelectedPage = whiteboardManager.getSelectedPageKey();
                                    updatePageThumb();
                                    pagesAdapter.setSelectedPage(newSelectedPage);
                                });
                            }
                        });
                        }

                        @Override
                        public void onError(Throwable error) {
                            Log.d("WhiteboardActivity", "Error while deleting page with key: " + selectedPageKey + " - " + error.getLocalizedMessage());
                        }
                    });
                }

                @Override
                public void onError(Throwable error) {
                    Log.d("WhiteboardActivity", "Error while selecting page event after deletion: " + error.getMessage());
                }
            });
        }
    }

    /**
     * Add role to specific list of users by their unique ids
     * @param uniqueUserIds the list of user unique ids
     * @param role the role to be added
     */
    private void addRoleToUser(String[] uniqueUserIds, Role role) {
        // The menu and user list refresh on any completion, whatever the result flag; errors are
        // only logged.
        CommunicationsCenter.getInstance().invokeAddRoleToUsers(
                uniqueUserIds, role, new EventResult() {

                    @Override
                    public void onComplete(boolean result) {
                        invalidateOptionsMenu();
                        retrieveUsersAndUpdateAdapter();

                    }

                    @Override
                    public void onError(Throwable error) {
                        LogUtil.d("WhiteboardActivity", "Error while setting role to user: " + error);

                    }
                });
    }

    /**
     * Remove role from specific list of users by their unique ids
     * @param uniqueUserIds the list of user unique ids
     * @param role the role to be removed
     */
    private void removeRoleFromUser(String[] uniqueUserIds, Role role) {
        // Same pattern as addRoleToUser, with the role removed instead of added.
        CommunicationsCenter.getInstance().invokeRemoveRoleFromUsers(
                uniqueUserIds, role, new EventResult() {

                    @Override
                    public void onComplete(boolean result) {
                        invalidateOptionsMenu();
                        retrieveUsersAndUpdateAdapter();

                    }

                    @Override
                    public void onError(Throwable error) {
                        LogUtil.d("WhiteboardActivity", "Error while removing role from user: " + error);

                    }
                });
    }

    /**
     * The call-control callbacks only log; none of them changes state here.
     */
    @Override
    public void onCallHangUp() {
        LogUtil.d("WhiteboardActivity", "MAGOCAST - WA - onCallHangUp");
    }

    @Override
    public void onCameraSwitch() {
        LogUtil.d("WhiteboardActivity", "MAGOCAST - WA - onCameraSwitch");
    }

    @Override
    public void onVideoScalingSwitch(RendererCommon.ScalingType scalingType) {
        LogUtil.d("WhiteboardActivity", "MAGOCAST - WA - onVideoScalingSwitch: " + scalingType);
    }

    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {
        LogUtil.d("WhiteboardActivity", "MAGOCAST - WA - onCaptureFormatChange: " + width + " - " + height + " - " + framerate);
    }

    /**
     * Always reports false and does not touch the microphone.
     */
    @Override
    public boolean onToggleMic() {
        LogUtil.d("WhiteboardActivity", "MAGOCAST - WA - onToggleMic");
        return false;
    }
}

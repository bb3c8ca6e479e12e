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

/**
 * Whiteboard screen. It receives pen events through EventPen, page actions through
 * PagesAdapterListener and call events through OnCallEvents, and it also acts as the
 * JitsiMeetActivityInterface host.
 */
public class WhiteboardActivity extends BaseActivity implements EventPen, JitsiMeetActivityInterface, PagesAdapter.PagesAdapterListener, CallFragment.OnCallEvents {

    /**
     * Public so that other classes can use the same key.
     */
    public static final String OFFLINE = "OFFLINE";

    private static final String TAG = "WhiteboardActivity";
    private static final int REQUEST_IMAGE_CAPTURE = 203;
    private static final int REQUEST_VIDEO_CAPTURE = 204;
    private static final int REQUEST_IMAGE_CAPTURE_DIRECT = 205;
    private static final int REQUEST_VIDEO_CAPTURE_DIRECT = 206;
    private static final int FILE_SEARCH_REQUEST_CODE = 200;
    private static final int FILE_SEARCH_REQUEST_CODE_DIRECT = 201;
    private static final int BT_ENABLE_REQUEST_CODE = 101;
    private static final int PERMISSIONS_REQUEST_EXPORT_PDF = 101;
    private static final int PERMISSIONS_REQUEST_BT = 102;
    private static final int PERMISSIONS_REQUEST_CAMERA_IMAGE = 103;
    private static final int PERMISSIONS_REQUEST_CAMERA_VIDEO = 104;
    private static final int PERMISSIONS_REQUEST_CAMERA_IMAGE_DIRECT = 105;
    private static final int PERMISSIONS_REQUEST_CAMERA_VIDEO_DIRECT = 106;
    private static final int PERMISSIONS_REQUEST_RECAP = 107;
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 110;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 111;

    @BindView(R.id.containerWorkspaceElements)
    FrameLayout containerWorkspaceElements;

    @BindView(R.id.containerMain)
    ConstraintLayout containerMain;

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
     * Holds a reference to this same activity.
     */
    private WhiteboardActivity instance;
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
     * Stays null until notes are assigned, so readers must handle the null case.
     */
    private LinkedTreeMap myNoteItems = null;
    /**
     * Final, so the contents change in place and the list reference itself is never replaced.
     */
    private final List<MeetingDocument> listMeetingDocument = new ArrayList<>();

    /**
     * Final, so the user list is likewise updated in place.
     */
    private final List<UserBean> listUsers = new ArrayList<>();

    private PagesAdapter pagesAdapter;

    private UsersAdapter usersAdapter;

    private boolean filterFilemanagerDocuments = true;

    // jitsi
    @BindView(R.id.webConferenceWrapper)
    InterceptTouchFrameLayout webConferenceWrapper;
    private JitsiFragment jitsiFragmentInstance;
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

    private boolean isDisconnecting = false;
    /**
     * Zero until it is first set.
     */
    private long skipTimer = 0L;

    private View layerForScreenshotSelectionTool;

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

    SharedPreferences sharedPreferences;

    @BindView(R.id.buttonCopyElement)
    ImageView buttonCopyElement;

    private EditText editTextForAddTextTool;

    private WhiteboardManager whiteboardManager;

    /**
     * Shared by every instance of this activity and outlives any one of them. With an unbounded
     * queue the pool only adds threads when the queue is full, which never happens, so it stays at
     * one thread and runs tasks one at a time in submission order. The 100-thread maximum and the
     * 10 ms keep-alive therefore never apply.
     */
    private static ExecutorService queueServerEvents = new ThreadPoolExecutor(1, 100, 10L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue());

    /**
     * This lock belongs to one instance, while the executor above is static and shared by all
     * instances.
     */
    private final Object lockQueueServerEvents = new Object();

    /**
     * Starts with no value, so getValue() returns null until the first setValue or postValue.
     */
    private MutableLiveData<Boolean> isJitsiViewFullScreen = new MutableLiveData<>();

    /**
     * Both coordinates are zero until a screenshot selection sets them.
     */
    private float startXscreenshot = 0, startYscreenshot = 0;
}

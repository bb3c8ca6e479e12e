package com.norronix.workspace.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.gson.internal.LinkedTreeMap;
import com.norronix.workspace.BuildConfig;
import com.norronix.workspace.R;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.core.SessionManager;
import com.norronix.workspace.core.WhiteboardManager;
import com.norronix.workspace.device.EventPen;
import com.norronix.workspace.login.MainSingleton;
import com.norronix.workspace.login.model.MItem1;
import com.norronix.workspace.model.ElementInfo;
import com.norronix.workspace.model.ElementState;
import com.norronix.workspace.model.MeetingDocument;
import com.norronix.workspace.model.MeetingUser;
import com.norronix.workspace.model.Role;
import com.norronix.workspace.model.RunAction;
import com.norronix.workspace.model.StrokeData;
import com.norronix.workspace.network.CommunicationsCenter;
import com.norronix.workspace.network.events.EventHubConnectionV1;
import com.norronix.workspace.network.events.EventHubConnectionV2;
import com.norronix.workspace.network.services.model.UserBean;
import com.norronix.workspace.ui.adapters.FileManagerAdapter;
import com.norronix.workspace.ui.adapters.PagesAdapter;
import com.norronix.workspace.ui.adapters.UsersAdapter;
import com.norronix.workspace.ui.factory.elements.ElementLayout;
import com.norronix.workspace.ui.factory.elements.ElementType;
import com.norronix.workspace.ui.webconference.WebConferenceManager;
import com.norronix.workspace.ui.widgets.CustomZoomLayout;
import com.norronix.workspace.ui.widgets.InterceptTouchFrameLayout;
import com.norronix.workspace.ui.widgets.SpacesItemDecoration;
import com.norronix.workspace.utils.LogUtil;
import com.norronix.workspace.utils.UtilUi;

import io.antmedia.webrtcandroidframework.apprtc.CallFragment;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.jitsi.meet.sdk.JitsiMeetActivityInterface;

/**
 * Whiteboard screen: binds the workspace views, hands them to WhiteboardManager and routes server
 * events into it, using the protocol listener chosen by Configuration.PROTOCOL_VERSION.
 */
public class WhiteboardActivity extends BaseActivity
        implements EventPen, JitsiMeetActivityInterface, PagesAdapter.PagesAdapterListener, CallFragment.OnCallEvents {

    //region CONSTANTS
    // Server events are processed one at a time through this queue
    private static ExecutorService queueServerEvents =
            new ThreadPoolExecutor(1, 100, 10L,
                    TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Final because the file manager adapter is given this same list object, so it has to be
     * changed in place, never reassigned.
     */
    private final List<MeetingDocument> listMeetingDocument = new ArrayList<>();
    /**
     * Given to UsersAdapter by reference, so the same in-place rule applies.
     */
    private final List<UserBean> listUsers = new ArrayList<>();

    //region VIEWS
    private WhiteboardActivity instance;

    //toolbar
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.scrollViewContainer)
    CustomZoomLayout zoomlayout;

    //draw
    @BindView(R.id.containerWorkspace)
    FrameLayout containerWorkspace;

    @BindView(R.id.containerWorkspaceElements)
    FrameLayout containerWorkspaceElements;

    @BindView(R.id.canvasWorkspace)
    ImageView canvasWorkspace;

    @BindView(R.id.canvasWorkspaceElements)
    ImageView canvasWorkspaceElements;

    @BindView(R.id.canvasWorkspaceHighlight)
    ImageView canvasWorkspaceHighlight;

    @BindView(R.id.buttonCopyElement)
    ImageView buttonCopyElement;

    @BindView(R.id.buttonPageElement)
    ImageView buttonPageElement;

    @BindView(R.id.buttonPlayElement)
    View buttonPlayElement;

    @BindView(R.id.buttonEditElement)
    View buttonEditElement;

    @BindView(R.id.buttonStopElement)
    View buttonStopElement;

    @BindView(R.id.containerBottomBarSelection)
    ConstraintLayout containerBottomBarSelection;

    //bottom bar
    @BindView(R.id.seekbarStroke)
    SeekBar seekBarStroke;

    @BindView(R.id.spinnerColorSelected)
    Spinner spinnerColorSelected;

    @BindView(R.id.fabMenu)
    FloatingActionsMenu fabMenu;

    //right bar file manager
    @BindView(R.id.recyclerFileManager)
    RecyclerView recyclerFileManager;

    @BindView(R.id.containerRightBarFileManager)
    View containerRightBarFileManager;

    @BindView(R.id.containerRightBarUsers)
    View containerRightBarUsers;

    @BindView(R.id.recyclerPages)
    RecyclerView recyclerPages;

    //right bar users
    @BindView(R.id.recyclerUsers)
    RecyclerView recyclerUsers;

    //bottom container options
    @BindView(R.id.containerPanelPages)
    View containerPanelPages;

    //bottom panel share
    @BindView(R.id.containerPanelShare)
    View containerPanelShare;

    @BindView(R.id.containerPanelOptions)
    View containerPanelOptions;

    @BindView(R.id.webConferenceWrapper)
    InterceptTouchFrameLayout webConferenceWrapper;

    /**
     * Kept so the web conference view can later be put back to the size it has in the layout.
     */
    private ViewGroup.LayoutParams webConferenceWrapperPipParams;
    //adapters
    private FileManagerAdapter fileManagerAdapter;
    private UsersAdapter usersAdapter;
    private PagesAdapter pagesAdapter;
    //endregion

    //private members
    private WhiteboardManager whiteboardManager;
    private boolean offline = false;
    //endregion

    SharedPreferences sharedPreferences;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whiteboard);
        // Must follow setContentView; the @BindView fields can only be found once the layout is
        // inflated.
        ButterKnife.bind(this);

        //region VARIABLES
        this.instance = this;
        // Initialize PIP layout params
        this.webConferenceWrapperPipParams = this.webConferenceWrapper.getLayoutParams();

        sharedPreferences =
                getContext().getSharedPreferences("DB_KEYS", Context.MODE_PRIVATE);

        // Offline is set on ConnectionManager before anything else reads it. In offline mode the
        // local user is given write rights, since there is no server to grant a role; online, the
        // write flag is left as it is.
        this.offline = getIntent().getBooleanExtra("OFFLINE", false);
        ConnectionManager.setOffline(this.offline);
        if(this.offline) ConnectionManager.setCanWrite(true);
        //endregion

        //region METHODS
        updateTitle();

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
                buttonCopyElement, buttonPageElement, buttonPlayElement, buttonEditElement, buttonStopElement,
                containerBottomBarSelection);

        // All three links must be non-null before the share panel is filled; otherwise the panel
        // keeps its layout defaults and no share data is set on the manager.
        if (MainSingleton.getInstance().hostMeetingResponse != null && MainSingleton.getInstance().hostMeetingResponse.getMItem1() != null && MainSingleton.getInstance().hostMeetingResponse.getMItem1().getSharedLink() != null) {
            MItem1 mItem1 = MainSingleton.getInstance().hostMeetingResponse.getMItem1();
            whiteboardManager.setShareUrl(mItem1.getSharableUrl());
            whiteboardManager.setShareId(mItem1.getShortId());

            //Getting if the uniquepin is active
            boolean isModeratorPinActive = sharedPreferences.getBoolean(Configuration.UNIQUEPIN, false);
            // A true UNIQUEPIN flag shows the client PIN; false shows the moderator PIN.
            String s = isModeratorPinActive ? mItem1.getClientPin() : mItem1.getModeratorPin();
            whiteboardManager.setSharePIN(s);
            whiteboardManager.setShareLink(mItem1.getSharedLink());

            TextView urlValue =  (TextView) containerPanelShare.findViewById(R.id.panel_share_url_value);
            urlValue.setText(whiteboardManager.getShareUrl());

            TextView idValue =  (TextView) containerPanelShare.findViewById(R.id.panel_share_id_value);
            idValue.setText(whiteboardManager.getShareId());

            TextView pinValue =  (TextView) containerPanelShare.findViewById(R.id.panel_share_pin_value);
            pinValue.setText(whiteboardManager.getSharePIN());

        }
        // Button i selects pencil i, so this array and the ids below must stay the same length and
        // in the same order.
        final WhiteboardManager.Pencil[] pencils =
                new WhiteboardManager.Pencil[]{WhiteboardManager.Pencil.PENCIL_PEN, WhiteboardManager.Pencil.PENCIL_BRUSH,
                        WhiteboardManager.Pencil.PENCIL_HIGHLIGHTER, WhiteboardManager.Pencil.ERASE};
        int[] ids =
                new int[]{R.id.buttonPen0, R.id.buttonPen1, R.id.buttonPen2, R.id.buttonPen3};
        final ImageView[] viewPencil = new ImageView[ids.length];
        for(int i = 0; i < ids.length; i++) {
            // Copied into a final local so each listener keeps its own button index rather than
            // the loop counter.
            final int index = i;
            viewPencil[i] = (ImageView) findViewById(ids[i]);
            viewPencil[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stroke slider is reset to the chosen pencil's minimum width before the
                    // pencil is selected.
                    seekBarStroke.setProgress(pencils[index].getStrokeMinWidth());
                    whiteboardManager.setSelectedPencil(pencils[index]);
                    // Every button is dimmed first, then only the clicked one is tinted dark, so
                    // exactly one pencil looks active.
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

        // Version 2 sends fine-grained events that are applied one by one. Any other value uses
        // the version 1 listener, where most events just re-render the whole selected page.
        if(Configuration.PROTOCOL_VERSION == 2) {

            CommunicationsCenter.getInstance().setOnEventsListener(new EventHubConnectionV2() {

                @Override
                public void onError(Throwable error) {
                    showError(error);
                }

                @Override
                public void onDisconnected() {
                    askCreateRecapAndExit();
                }

                @Override
                public void onOnPageDraw(final String pageKey, final StrokeData data, MeetingUser user, String timestamp) {
                    // The queue has a core size of 1 and an unbounded LinkedBlockingQueue, so it
                    // never grows past one thread. Queued server events therefore run one at a
                    // time, in arrival order, off the main thread.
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

                @Override
                public void onOnUpdatePageElement(final String pageKey, final String elementKey, final ElementState state, MeetingUser user, String serverTimestamp) {
                    // Element updates go through the same queue, so an update cannot overtake the
                    // add event for its element.
                    queueServerEvents.submit(() -> {

                        //Checking if the element exists
                        Map<String, ElementLayout> elementsList = whiteboardManager.getElementsList();
                        // An update for an element that is not known yet is dropped, not retried.
                        if(elementsList == null) return;
                        if(!elementsList.containsKey(elementKey)) return;

                        ElementLayout elementLayout = elementsList.get(elementKey);

                        whiteboardManager.updatePageElement(elementKey, state, user);

                        // Cover case when PDF goes in/out fullscreen
                        if(elementLayout != null && elementLayout.getElementType() == ElementType.PDF) {

                            ElementState oldState = elementLayout.getElementState();
                            // A null state on either side counts as not fullscreen.
                            boolean oldIsFullscreen = oldState != null && oldState.getInFullscreen();
                            boolean newIsFullscreen = state != null && state.getInFullscreen();

                            LogUtil.d("WhiteboardActivity", "onOnUpdatePageElement() - WAS Fullscreen? " + oldIsFullscreen);
                            LogUtil.d("WhiteboardActivity", "onOnUpdatePageElement() - IS Fullscreen? " + newIsFullscreen);

                            // Paging and edit modes are read on the queue thread before posting,
                            // so the main-thread task acts on the modes as they were when the
                            // event was handled.
                            final boolean wasPaging = whiteboardManager.isElementPaging();
                            final boolean wasEdit = whiteboardManager.isElementEdit();

                            if(!oldIsFullscreen && newIsFullscreen) {

                                // Menu and view changes are posted to the main looper because this
                                // block runs on the queue thread.
                                new Handler(getMainLooper()).postAtTime(() -> {
                                    LogUtil.d("WhiteboardActivity", "onOnUpdatePageElement() - GOING FULLSCREEN - paging: " + wasPaging + " - edit: " + wasEdit);
                                    pagingElement(false);
                                    invalidateOptionsMenu();
                                }, 200);

                            }

                            if(oldIsFullscreen && !newIsFullscreen) {

                                // Leaving fullscreen undoes only the modes that were active, then
                                // hides the fullscreen container.
                                new Handler(getMainLooper()).postAtTime(() -> {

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
                public void OnDeleteElementFromPage(final String pageKey, final String elementKey, MeetingUser user, String timestamp) {
                    queueServerEvents.submit(new Runnable() {
                        @Override
                        public void run() {
                            whiteboardManager.deleteElementFromPage(pageKey, elementKey, user, timestamp);
                        }
                    });
                }

                @Override
                public void onSetPageElementFiles(final String pageKey, final String elementKey, final String fileId, final String pdfFileId) {
                    // Queued first so it runs after earlier events, such as the element's add, and
                    // only then goes to the main thread.
                    queueServerEvents.submit(() -> {
                        new Handler(Looper.getMainLooper()).postAtTime(() ->
                                        whiteboardManager.setPageElementFiles(pageKey, elementKey, fileId, pdfFileId, 0),
                                500);
                    });
                }

                // Not queued: page selection runs on the calling thread, so it is not ordered
                // against draw or element events still waiting in the queue.
                @Override
                public void onSelectPage(final String pageKey, MeetingUser user, String timestamp) {
                    // The key is set before rendering so the render picks up the new page.
                    whiteboardManager.setSelectedPageKey(pageKey);
                    loadAndRenderSelectedPage();
                }

                @Override
                public void onDeletePage(final String pageKey, MeetingUser user, String timestamp) {
                    // Adapter changes must run on the UI thread.
                    runOnUiThread(() -> {
                        pagesAdapter.removePage(pageKey);
                        LogUtil.d("WhiteboardActivity", "Remove page " + pageKey + " from adapter");

                        // The page is also removed from the whiteboard data before re-rendering,
                        // so the deleted page is not drawn again.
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

                // Role changes can change what the local user may do, so the menu and bar are
                // rebuilt.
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

                @Override
                public void onAddDocument(String name, String folderName, MeetingUser user, String timestamp) {
                    whiteboardManager.addDocument(name, folderName, user, timestamp);
                    // The filtered list has to be rebuilt before the file manager is refreshed, or
                    // the adapter shows stale documents.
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

                // Ignored entirely when the build has web conference turned off.
                @Override
                public void onSetWebConferenceStatus(Boolean webConferenceState, MeetingUser user, String timestamp) {
                    if(BuildConfig.enable_webconference) {
                        queueServerEvents.submit(() -> {
                            // instance is used because inside this anonymous listener `this` is
                            // the listener, not the activity.
                            WebConferenceManager.INSTANCE.parseWebConferenceStatus(instance, whiteboardManager, webConferenceState, user, timestamp, true);
                        });
                    }
                }
            });

        } else {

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

                // Unlike version 2, strokes are drawn straight away on the calling thread without
                // the queue.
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
        // Two-column grid with 4 dp spacing, converted to pixels.
        recyclerFileManager.addItemDecoration(new SpacesItemDecoration(UtilUi.dpToPx(4)));
        recyclerFileManager.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerFileManager.setAdapter(fileManagerAdapter);
        // Returning true for every drag event, including ACTION_DRAG_STARTED, keeps this list
        // receiving the rest of a drag that starts over it.
        recyclerFileManager.setOnDragListener(new View.OnDragListener() {
            public boolean onDrag(View view, DragEvent event) {
                return true;
            }
        });

        // users list
        usersAdapter = new UsersAdapter(this, this.listUsers);
        // Clicking a user toggles that user's writer role, subject to the rule below.
        usersAdapter.setListener(userBean -> {
            if(userBean != null) {

                LogUtil.d("WhiteboardActivity", userBean.toString());

                boolean isUserModerator = false;
                boolean isUserWriter = false;
                List<String> userRoles = userBean.getRoles();
                // A user can hold several roles; both flags are set from the whole list.
                for(String role : userRoles) {
                    if(Role.isModerator(role)) isUserModerator = true;
                    if(Role.isWriter(role)) isUserWriter = true;
                }

                //Only a moderator can toggle the writer role of another user who is not a moderator
                if(ConnectionManager.isModerator() && !isUserModerator &&
                !userBean.getUserUniqueId().equalsIgnoreCase(ConnectionManager.getCurrentUserId())) {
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
        pagesAdapter.setListener(this);
        recyclerPages.setLayoutManager(new LinearLayoutManager(this));
        recyclerPages.setAdapter(pagesAdapter);

        // enable drag in whiteboard - handle dropping
        canvasWorkspaceElements.setOnDragListener(new View.OnDragListener() {
            public boolean onDrag(View view, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DROP: {

                        // The file panel is closed before the element is added.
                        closeRightBarFileManager();

                        // The dragged document is read from SessionManager, not from the drag
                        // event's data.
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
        populateColors();
        selectDraw();

        // The menu is rebuilt only once the selected page has loaded, so it reflects that page's
        // state.
        loadAndRenderSelectedPage(() -> {
            invalidateOptionsMenu();
        });

        // Callbacks from the custom zoom layout
        whiteboardManager.setEventDoubleTap(() -> {
            pagingElement();
        });

        // The first select of an element brings it to the front.
        whiteboardManager.setEventFirstSelect(() -> {
            moveFront();
        });

    }

}

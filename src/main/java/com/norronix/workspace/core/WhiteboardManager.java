/*
 * Runs one shared whiteboard page on Android. It reads the meeting data map, sizes and scales the
 * page views, paints three page-sized bitmap layers (ink, highlighter, and background with grid)
 * and builds element views through ElementsFactory. Local touches draw into those layers or into
 * the element being edited, and are sent in order as stroke messages through CommunicationsCenter.
 * Remote strokes, element states, backgrounds, grids and actions arrive through the public methods
 * and are applied on the UI thread. elementsList is guarded by its own monitor and selectedPageKey
 * limits incoming events to the page on screen; initialize must run first, then renderPage, then
 * refreshCanvas to attach the bitmaps and the touch listener.
 */
package com.norronix.workspace.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.github.twocoffeesoneteam.glidetovectoryou.GlideToVectorYou;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.LinkedTreeMap;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.model.DrawingAttributes;
import com.norronix.workspace.model.ElementInfo;
import com.norronix.workspace.model.ElementState;
import com.norronix.workspace.model.ManipulationData;
import com.norronix.workspace.model.MeetingDocument;
import com.norronix.workspace.model.MeetingUser;
import com.norronix.workspace.model.RunAction;
import com.norronix.workspace.model.StrokeData;
import com.norronix.workspace.network.CommunicationsCenter;
import com.norronix.workspace.network.EventResult;
import com.norronix.workspace.ui.activities.BaseActivity;
import com.norronix.workspace.ui.activities.WhiteboardActivity;
import com.norronix.workspace.ui.anims.MatrixTransform;
import com.norronix.workspace.ui.factory.elements.ElementLayout;
import com.norronix.workspace.ui.factory.elements.ElementType;
import com.norronix.workspace.ui.factory.elements.ElementUtils;
import com.norronix.workspace.ui.factory.elements.ElementsFactory;
import com.norronix.workspace.ui.factory.gesture.SelectionGestureListener;
import com.norronix.workspace.ui.widgets.CustomZoomLayout;
import com.norronix.workspace.utils.FileUtil;
import com.norronix.workspace.utils.LogUtil;
import com.norronix.workspace.utils.SecureUtil;
import com.norronix.workspace.utils.UtilUi;

import de.tavendo.autobahn.WebSocket;

import io.antmedia.webrtcandroidframework.IWebRTCListener;
import io.antmedia.webrtcandroidframework.WebRTCClient;
import io.antmedia.webrtcandroidframework.apprtc.CallActivity;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * Holds all per-session whiteboard state in instance fields. Its methods are called both from the
 * UI thread and from other threads: many are synchronized on the instance, element lookups also
 * lock elementsList, and every view change is posted with runOnUiThread.
 */
public class WhiteboardManager {

    private static final String TAG = "WhiteboardManager";
    /**
     * An element's zIndex is divided by this to get its view translationZ, so zIndex 250 becomes
     * 0.25.
     */
    public static final float Z_FACTOR = 1000f;
    /**
     * An element in fullscreen, edit or paging mode is raised to this z, and its overlay goes to
     * Z_MAX - 1 = 998, which is above any element whose zIndex / Z_FACTOR stays below 998.
     */
    public static final float Z_MAX = 999f;
    /**
     * renderPage calls its listener this many milliseconds after it has queued its UI work. It
     * does not wait for that work, so the delay is only a time margin.
     */
    private static final long WAIT_RENDER = 1500L;

    /**
     * Mode value carried by eraser strokes. getStrokeData writes it into outgoing StrokeData, and
     * the private drawn checks it on incoming strokes to choose the clearing paint.
     */
    private static final int MODE_ERASE = 13;

    private BaseActivity activity;
    /**
     * Starts as NONE, so onTouch handles nothing until setSelectedTools picks a tool.
     */
    private Tools selectedTools = Tools.NONE;
    private Pencil selectedPencil = Pencil.PENCIL_PEN;
    /**
     * Shared paint for the local stroke in progress. Width, corner effect, color and transfer mode
     * are all reset on each ACTION_DOWN.
     */
    private Paint mPaintDraw;
    /**
     * The color spinner sets the colors of these paints. paintPencil0's color is the one read both
     * when drawing a local stroke and when building outgoing StrokeData.
     */
    private Paint paintPencil0 = new Paint();
    private Paint paintPencil1 = new Paint();
    private Paint paintPencil2 = new Paint();
    private Paint paintErase = new Paint();

    /**
     * bitmap holds ink, bitmapHighlight holds highlighter strokes (its view is drawn at half
     * alpha), and bitmapElements holds the page background and grid. Each is created at page size
     * in renderPage and recycled in destroy.
     */
    private Bitmap bitmap, bitmapHighlight, bitmapElements;
    private Canvas canvas, canvasHighlight, canvasElements;
    private ImageView canvasWorkspace;
    private ImageView canvasWorkspaceHighlight;
    private ImageView canvasWorkspaceElements;
    private FrameLayout containerWorkspace;
    private FrameLayout containerWorkspaceElements;
    private CustomZoomLayout zoomLayout;
    private SeekBar seekBarStroke;
    private FloatingActionsMenu fabMenu;
    /**
     * data is the "Item1" map of the last rendered payload. pages is that map's "Pages" entry,
     * keyed by page key; each page map carries Size, Elements, Strokes, Background and GridType.
     */
    private LinkedTreeMap data;
    private LinkedTreeMap pages;
    /**
     * Page size parsed from the rendered page's "Size". These values are zero until the first
     * render. They are used as the stroke size for page strokes, for fitting elements to
     * fullscreen and for scaling actions.
     */
    private int widthPageOriginal = 0;
    private int heightPageOriginal = 0;
    /**
     * Element key to element view. Entries are put by the ElementsFactory callback on the UI
     * thread, so a key shows up only after its view has been built. Every access in this class
     * locks on the map itself.
     */
    private final HashMap<String, ElementLayout> elementsList = new HashMap<>();
    private final List<MeetingDocument> listMeetingDocument = new ArrayList<>();
    /**
     * Size string of the page on screen. It starts at "1920,1080", is replaced by the page's
     * "Size" on each render, and is passed to getElementStateToSend when states are sent.
     */
    private String containerSize = "1920,1080";
    /**
     * zIndex of the most recently added new element. addElementToPage leaves it unchanged when a
     * key already exists.
     */
    private Integer lastZIndex = 0;
    /**
     * Key and info of the element last reported by the selection gesture listener.
     */
    private String selectedElementKey;
    private ElementInfo selectedElementInfo;
    private SelectionGestureListener selectionGestureListener;

    String magoCastServerUrl;
    /**
     * Holds the client of the most recently bound stream element. setPageElementFiles releases the
     * previous client before replacing it.
     */
    public WebRTCClient webRTCClient;

    private String selectedPageKey;

    /**
     * One dp converted to pixels, used as the padding around image elements.
     */
    private static int BORDER_ELEMENT = UtilUi.dpToPx(1);

    /**
     * Tags every outgoing stroke so that receivers can group messages per sender in mapStrokeData.
     * When no user id is known, initialize falls back to a random UUID.
     */
    private String UID;
    /**
     * Runs on a double tap while the SELECTION tool is active. A null value is skipped.
     */
    private Runnable eventDoubleTap;
    /**
     * Run from the gesture listener's onSelectElement with no null check, so it must be set before
     * any element can be selected.
     */
    private Runnable eventFirstSelect;

    /**
     * Blank full-size view placed at Z_MAX - 1 behind the element being edited or paged, so that
     * it covers every other element. It is null whenever no such mode is active.
     */
    private View overlayView;

    /**
     * Values saved on entering edit or paging mode and restored on leaving it: the element's view
     * z and a copy of its manipulation data, which stays null when the element had none.
     */
    private float startingElementZ;
    private ManipulationData startingManipulationData;

    /**
     * Receives every touch while the tool is SCREENSHOT_SELECTION, so it must be set before that
     * tool is chosen.
     */
    private View.OnTouchListener screenshotSelectionListener;

    private String shareLink;
    private String shareUrl;
    private String shareId;
    private String sharePIN;

    /**
     * Read from the render data in renderSelectedPageFromSingleItem. The setters below can
     * overwrite them.
     */
    boolean webConferenceActive;
    String webConferenceJoinUrl;

    public ElementInfo getSelectedElementInfo() {
        return selectedElementInfo;
    }

    public void setSelectedElementInfo(ElementInfo selectedElementInfo) {
        this.selectedElementInfo = selectedElementInfo;
    }

    public int getPencilSize() {
        // The bar's progress is zero-based, so one is added to keep the width at least 1 px.
        // initialize sets the progress to PENCIL_PEN's 2, which gives a starting width of 3.
        return seekBarStroke.getProgress() + 1;
    }

    public void hideOverlay() {
        // updatePageElement calls this whenever it applies a state that is not fullscreen, so any
        // overlay left by edit or paging mode is detached as well and the reference is dropped.
        containerWorkspaceElements.removeView(overlayView);
        overlayView = null;
    }

    public void setEventDoubleTap(Runnable eventDoubleTap) {
        this.eventDoubleTap = eventDoubleTap;
    }

    public void setEventFirstSelect(Runnable eventFirstSelect) {
        this.eventFirstSelect = eventFirstSelect;
    }

    /**
     * ThreadPoolExecutor only adds threads beyond the core size when its queue rejects a task, and
     * an unbounded LinkedBlockingQueue never does. Tasks therefore run on one thread in submission
     * order, which keeps stroke messages in touch order.
     */
    private ExecutorService executorService = new ThreadPoolExecutor(1, 100, 5, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    public Integer getLastZIndex() {
        return lastZIndex;
    }

    public List<MeetingDocument> getListMeetingDocument() {
        return listMeetingDocument;
    }

    public String getContainerSize() {
        return containerSize;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public String getShareLink() {
        return shareLink;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public String getShareId() {
        return shareId;
    }

    public void setSharePIN(String sharePIN) {
        this.sharePIN = sharePIN;
    }

    public String getSharePIN() {
        return sharePIN;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void initialize(BaseActivity activity,
                           CustomZoomLayout zoomLayout,
                           FrameLayout containerWorkspace,
                           ImageView canvasWorkspace,
                           FrameLayout containerWorkspaceElements,
                           ImageView canvasWorkspaceHighlight,
                           ImageView canvasWorkspaceElements,
                           Spinner spinnerColorSelected,
                           SeekBar seekBarStroke,
                           FloatingActionsMenu fabMenu,
                           ImageView buttonPageElement,
                           View buttonCopyElement,
                           View buttonPlayElement,
                           View buttonEditElement,
                           View buttonStopElement,
                           ConstraintLayout containerBottomBarSelection) {
        this.activity = activity;
        // Falls back to a random id when no user id is known, so strokes from this device still
        // share one UID for grouping.
        UID = ConnectionManager.getCurrentUserId();
        if (UID == null) {
            UID = UUID.randomUUID().toString();
        }

        // Round joins and caps give smooth stroke ends. Dither softens color steps on the
        // low-depth ARGB_4444 layers.
        mPaintDraw = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintDraw.setStyle(Paint.Style.STROKE);
        mPaintDraw.setStrokeJoin(Paint.Join.ROUND);
        mPaintDraw.setStrokeCap(Paint.Cap.ROUND);
        mPaintDraw.setDither(true);

        // Views, the stroke bar and the selection gesture listener are bound only when a canvas is
        // passed. Without one, selectionGestureListener and zoomLayout stay null.
        if (canvasWorkspace != null) {
            this.canvasWorkspace = canvasWorkspace;
            this.containerWorkspace = containerWorkspace;
            this.containerWorkspaceElements = containerWorkspaceElements;
            this.canvasWorkspaceHighlight = canvasWorkspaceHighlight;
            this.canvasWorkspaceElements = canvasWorkspaceElements;
            this.zoomLayout = zoomLayout;
            this.seekBarStroke = seekBarStroke;
            this.fabMenu = fabMenu;

            // Seeds the stroke bar with the pen's minimum width. The progress is 2, so
            // getPencilSize returns 3.
            this.seekBarStroke.setProgress(selectedPencil.getStrokeMinWidth());

            selectionGestureListener = new SelectionGestureListener(containerWorkspace.getContext(), new SelectionGestureListener.OnUpdateElement() {
                @Override
                public void onScrollLayout(float moveX, float moveY) {
                    // Moves the container against the scroll distance by setting its layout
                    // position directly. With top 100 and moveY 20, the new top is 80.
                    int newY = containerWorkspace.getTop() - (int) moveY;
                    int newX = containerWorkspace.getLeft() - (int) moveX;
                    containerWorkspace.setLeft(newX);
                    containerWorkspace.setTop(newY);
                }

                @Override
                public void scaleLayout(float scale) {
                    containerWorkspace.setScaleX(scale);
                    containerWorkspace.setScaleY(scale);
                }

                @Override
                public void onUpdateElement(@NotNull ElementLayout selectedElement) {

                    // Records the element as the selection and shows the page button for names
                    // ending in "pdf", or the edit button otherwise. Then it calls updateElement
                    // with both flags true, which applies the element's state locally and sends it
                    // to the other clients.
                    if (selectedElement.getElementInfo() != null) {
                        Log.d(TAG, "CURR UPDATE ELEMENT: " + selectedElement.getElementInfo().getKey());
                        selectedElementInfo = selectedElement.getElementInfo();

                        selectedElementKey = selectedElementInfo.getKey();

                        if (selectedElementInfo.getName().endsWith("pdf")) {
                            buttonPageElement.setVisibility(View.VISIBLE);
                            buttonEditElement.setVisibility(View.GONE);
                        } else {
                            buttonPageElement.setVisibility(View.GONE);
                            buttonEditElement.setVisibility(View.VISIBLE);
                        }
                    }
                    WhiteboardManager.this.updateElement(selectedElement);
                }

                @Override
                public void onBottomBarChange(ElementLayout elementLayout) {
                    // A null element means the selection was cleared, so the bottom bar slides
                    // away. Otherwise the bar slides in and its buttons are set for that element.
                    if (elementLayout == null) {
                        UtilUi.slideToBottom(containerBottomBarSelection);
                    } else {
                        UtilUi.slideToTop(containerBottomBarSelection);
                        ElementUtils.updateBottomBar(elementLayout, buttonCopyElement, buttonPlayElement, buttonEditElement, buttonStopElement, buttonPageElement);
                    }
                }

                @Override
                public void onSelectElement(@NotNull ElementLayout selectedElement) {
                    LogUtil.d(TAG, "CURR SELECTED ELEMENT: " + selectedElement.getElementInfo().getKey());
                    eventFirstSelect.run();
                }
            });
        }

        spinnerColorSelected.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes Configuration.PENCIL_COLORS. Pen and brush paints get the full
                // color, while paintPencil2 gets alpha 100 of 255: red 0xFFFF0000 becomes
                // argb(100, 255, 0, 0).
                int color = ContextCompat.getColor(activity, Configuration.PENCIL_COLORS[position]);
                paintPencil0.setColor(color);
                paintPencil1.setColor(color);
                int colorSemiTransparent = Color.argb(100, Color.red(color), Color.green(color), Color.blue(color));
                paintPencil2.setColor(colorSemiTransparent);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Selects the first color in the list.
        spinnerColorSelected.setSelection(0);
        // Half alpha on the highlighter layer lets ink and background show through highlighter
        // strokes.
        canvasWorkspaceHighlight.setAlpha(0.5f);
        paintErase.setColor(Color.WHITE);
    }

    public void setSelectedPageKey(String selectedPageKey) {
        this.selectedPageKey = selectedPageKey;
    }

    public String getSelectedElementKey() {
        return selectedElementKey;
    }

    public void setSelectedElementKey(String selectedElementKey) {
        this.selectedElementKey = selectedElementKey;
    }

    public void setScreenshotSelectionListener(View.OnTouchListener screenshotSelectionListener) {
        this.screenshotSelectionListener = screenshotSelectionListener;
    }

    public void updateElement(ElementLayout elementLayout) {
        // Applies the element's state locally and sends it to the other clients.
        this.updateElement(elementLayout, true, true);
    }

    public void updateElement(ElementLayout elementLayout, boolean needToUpdateSelf) {
        // Sends to the other clients unless the caller passes false for needToUpdateSelf alone;
        // local application follows that flag.
        this.updateElement(elementLayout, needToUpdateSelf, true);
    }

    public void updateElement(ElementLayout elementLayout, boolean needToUpdateSelf, boolean needToUpdateOtherClients) {
        // Does nothing when the layout has no ElementInfo. needToUpdateSelf applies the layout's
        // current state through updatePageElement, whose view work is posted to the UI thread.
        // needToUpdateOtherClients sends the state built for containerSize unless the session is
        // offline. Page changes in setPageElementFiles pass false for the local step, because the
        // PDF view has already moved.
        LogUtil.d(TAG, "UPDATE ELEMENT: " + elementLayout.toString());
        LogUtil.d(TAG, "UPDATE ELEMENT - UPDATE SELF: " + needToUpdateSelf);
        LogUtil.d(TAG, "UPDATE ELEMENT - UPDATE OTHER CLIENTS: " + needToUpdateOtherClients);

        ElementInfo elementInfo = elementLayout.getElementInfo();
        if (elementInfo != null) {

            if (needToUpdateSelf) {
                LogUtil.d(TAG, "UPDATE ELEMENT IS ALSO CALLING updatePageElement() BECAUSE IT NEEDS TO UPDATE ITSELF");
                updatePageElement(elementInfo.getKey(), elementLayout.getElementState());
            }

            if (needToUpdateOtherClients) {
                LogUtil.d(TAG, "UPDATE ELEMENT IS TRYING TO UPDATE THE OTHER CLIENTS");
                if (!ConnectionManager.isOffline()) {
                    // getElementStateToSend may return null, and then nothing is sent.
                    ElementState elementState = elementLayout.getElementStateToSend(containerSize);
                    if (elementState != null) {
                        // Copies the local InFullscreen flag onto the outgoing state, so receivers
                        // switch fullscreen on or off in step with this client.
                        if (elementLayout.getElementState() != null && elementLayout.getElementState().getInFullscreen() != null) {
                            elementState.setInFullscreen(elementLayout.getElementState().getInFullscreen());
                        }

                        // The message is addressed to selectedPageKey. Its result is only logged
                        // and nothing is resent on error.
                        CommunicationsCenter.getInstance().invokeUpdatePageElement(selectedPageKey, elementInfo.getKey(), elementState, null, new EventResult() {
                            @Override
                            public void onComplete(boolean hasError) {
                                LogUtil.d(TAG, "SENT UPDATE PAGE ELEMENT MESSAGE FOR ELEMENT: " + elementInfo.getKey());
                            }

                            @Override
                            public void onError(Throwable t) {
                                LogUtil.d(TAG, "Error on invokeUpdatePageElement: " + t.getMessage());
                            }
                        });
                    }
                }
            } else {
                LogUtil.d(TAG, "UPDATE ELEMENT WILL NOT UPDATE THE OTHER CLIENTS");
            }
        }
    }

    public String getSelectedPageKey() {
        return selectedPageKey;
    }

    public LinkedTreeMap getPages() {
        return pages;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    private PointF getNewPoint(float eventX, float eventY) {
        // In edit mode, touches are converted into the edited element's own coordinates, so
        // strokes land inside it. Otherwise the raw event position is used: the container's view
        // transform has already been undone, which puts it in the same units as the page bitmaps.
        return startingElement != null ? startingElement.getCoordinates(eventX, eventY) : new PointF(eventX, eventY);
    }

    /**
     * Last point of the local stroke. ACTION_MOVE uses it as the quadratic control point and for
     * midpoint smoothing.
     */
    private float mCurX = 0;
    private float mCurY = 0;

    /**
     * Element that receives strokes instead of the page. It is set by edit or paging mode, or by
     * another client's fullscreen in updatePageElement, and is null otherwise.
     */
    private ElementLayout startingElement = null;

    /**
     * Toggled by editSelection and pagingSelection. Each flag records whether that mode is
     * currently on for startingElement.
     */
    private boolean elementEdit;
    private boolean elementPaging;

    /**
     * True while the current touch has not moved. onTouch then draws a dot rather than the path.
     */
    private boolean isCurrentTouchAPoint;

    private void checkDoubleTap(MotionEvent event) {
        gestureDetectorDoubleTap.onTouchEvent(event);
    }

    public boolean editSelection() {
        return this.editSelection(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean editSelection(boolean updateOtherClients) {
        LogUtil.d(TAG, "editSelection() WITH UPDATE OTHER CLIENTS: " + updateOtherClients);

        if (ElementLayout.getSelectedElementLayout() != null) {

            startingElement = ElementLayout.getSelectedElementLayout();
            elementEdit = !elementEdit;
            LogUtil.d(TAG, "editSelection() - elementEdit changed and it's now: " + elementEdit);

            // A PDF element entering edit mode also opens the activity's fullscreen container.
            if (startingElement != null && startingElement.getElementType() != null && startingElement.getElementType() == ElementType.PDF && elementEdit) {
                LogUtil.d(TAG, "editSelection() - Show Fullscreen container, because we are in edit");
                ((WhiteboardActivity) activity).showFullscreenContainer(true);
            }

            // Reuses an overlay that already exists, for example one created by updatePageElement
            // for another client's fullscreen, instead of making a second one.
            if (overlayView != null) {
                LogUtil.d(TAG, "editSelection() - Overlay already existing, we don't create it again");
            } else {
                overlayView = new View(startingElement.getContext());
                overlayView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }

            if (elementEdit) {

                // The z must be read before it is raised to Z_MAX; otherwise leaving the mode
                // would restore Z_MAX.
                startingElementZ = startingElement.getZ();

                ElementState elementState = startingElement.getElementState();
                if (elementState != null && elementState.getManipulationData() != null) {
                    // Copied field by field, so the values restored on exit are the ones from
                    // before fullscreen. updatePageElement gives a fullscreen state a new, fitted
                    // ManipulationData.
                    startingManipulationData = new ManipulationData();
                    startingManipulationData.setRotation(elementState.getManipulationData().getRotation());
                    startingManipulationData.setScaleX(elementState.getManipulationData().getScaleX());
                    startingManipulationData.setScaleY(elementState.getManipulationData().getScaleY());
                    startingManipulationData.setX(elementState.getManipulationData().getX());
                    startingManipulationData.setY(elementState.getManipulationData().getY());

                    // The flag is set before updateElement, so updatePageElement fits the element
                    // to the page, hides the ink layers and gives it z Z_MAX.
                    startingElement.getElementState().setInFullscreen(true);

                    LogUtil.d(TAG, "editSelection() - Update element");
                    updateElement(startingElement, true, updateOtherClients);

                    LogUtil.d(TAG, "editSelection() - Manipulate element and set it to fullscreen");

                } else {
                    // An element without manipulation data is neither made fullscreen nor restored
                    // on exit, because the null copy skips the restore step.
                    startingManipulationData = null;
                }

                // The overlay sits one step below the element, so the element stays touchable
                // while everything else is covered.
                overlayView.setZ(Z_MAX - 1);
                startingElement.setZ(Z_MAX);

                // Looks for the overlay among the children before adding it. Adding a view that
                // already has this parent would throw IllegalStateException.
                boolean alreadyInsertedOverlay = false;
                for (int i = 0; i < containerWorkspaceElements.getChildCount(); i++) {
                    View child = containerWorkspaceElements.getChildAt(i);
                    if (child != null && child.equals(overlayView)) {
                        LogUtil.d(TAG, "editSelection() - OVERLAY ALREADY INSERTED, we do not add it again");
                        alreadyInsertedOverlay = true;
                    }

                    LogUtil.d(TAG, "editSelection() - BEFORE Container child " + i + ": " + child);
                }

                if (!alreadyInsertedOverlay) {
                    containerWorkspaceElements.removeView(overlayView);
                    containerWorkspaceElements.addView(overlayView);
                    LogUtil.d(TAG, "editSelection() - Add the overlay view");
                }

                for (int i = 0; i < containerWorkspaceElements.getChildCount(); i++) {
                    View child = containerWorkspaceElements.getChildAt(i);
                    LogUtil.d(TAG, "editSelection() - AFTER Container child " + i + ": " + child);
                }

            } else {

                // Restores only when a copy was saved on entry. InFullscreen false makes
                // updatePageElement show the ink layers again and hide the overlay before the
                // saved position is applied.
                if (startingManipulationData != null && startingElement.getElementState() != null) {
                    startingElement.getElementState().setInFullscreen(false);
                    startingElement.getElementState().setManipulationData(startingManipulationData);

                    LogUtil.d(TAG, "editSelection() - Update element");
                    updateElement(startingElement, true, updateOtherClients);
                }
                // Puts the element back at the z it had before the mode was entered.
                startingElement.setZ(startingElementZ);
                containerWorkspaceElements.removeView(overlayView);

                for (int i = 0; i < containerWorkspaceElements.getChildCount(); i++) {
                    View child = containerWorkspaceElements.getChildAt(i);
                    LogUtil.d(TAG, "editSelection() - Container child " + i + ": " + child);
                }

                // Clearing startingElement sends later strokes back to the page layers instead of
                // the element.
                overlayView = null;
                startingElement = null;
                LogUtil.d(TAG, "editSelection() - Remove the overlayView and set it and the startingElement to null");
            }

            LogUtil.d(TAG, "editSelection() - returning true");
            return true;
        } else {
            LogUtil.d(TAG, "editSelection() - returning false, because there is no selected element and set startingElement to null");
            startingElement = null;
            return false;
        }
    }

    public boolean pagingSelection() {
        return this.pagingSelection(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean pagingSelection(boolean updateOtherClients) {
        LogUtil.d(TAG, "pagingSelection() - WILL NEED TO UPDATE OTHER CLIENTS: " + updateOtherClients);

        if (ElementLayout.getSelectedElementLayout() != null) {

            startingElement = ElementLayout.getSelectedElementLayout();
            elementPaging = !elementPaging;

            if (elementPaging) {
                LogUtil.d(TAG, "pagingSelection() - element paging = true");

                // Saved before the raise to Z_MAX, so that exit can restore it.
                startingElementZ = startingElement.getZ();

                LogUtil.d(TAG, "pagingSelection() - Create new overlay");
                overlayView = new View(startingElement.getContext());
                overlayView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                ElementState elementState = startingElement.getElementState();
                LogUtil.d(TAG, "pagingSelection() - elementState: " + elementState);

                if (elementState != null && elementState.getManipulationData() != null) {

                    // Keeps the pre-fullscreen geometry. The fullscreen fit in updatePageElement
                    // replaces the state's manipulation data.
                    startingManipulationData = new ManipulationData();
                    startingManipulationData.setRotation(elementState.getManipulationData().getRotation());
                    startingManipulationData.setScaleX(elementState.getManipulationData().getScaleX());
                    startingManipulationData.setScaleY(elementState.getManipulationData().getScaleY());
                    startingManipulationData.setX(elementState.getManipulationData().getX());
                    startingManipulationData.setY(elementState.getManipulationData().getY());

                    elementState.setInFullscreen(true);

                    LogUtil.d(TAG, "pagingSelection() - Updating element");
                    updateElement(startingElement, true, updateOtherClients);

                    LogUtil.d(TAG, "pagingSelection() - manipulating the element and set in on fullscreen");

                } else {
                    startingManipulationData = null;
                }

                // Overlay just below the paged element, which covers all the others.
                overlayView.setZ(Z_MAX - 1);
                startingElement.setZ(Z_MAX);

                containerWorkspaceElements.addView(overlayView);

                for (int i = 0; i < containerWorkspaceElements.getChildCount(); i++) {
                    View child = containerWorkspaceElements.getChildAt(i);
                    LogUtil.d(TAG, "pagingSelection() - Container child " + i + ": " + child);
                }

                LogUtil.d(TAG, "pagingSelection() - Add the overlay to the containerWorkspaceElements");
            } else {
                LogUtil.d(TAG, "pagingSelection() - element paging = false");

                // Leaving paging restores the element only if an overlay exists; otherwise a
                // state update (e.g. another client ending the fullscreen) already removed it.
                // Either way startingElement is released.
                if (overlayView != null) {

                    LogUtil.d(TAG, "Remove the overlay");

                    if (startingManipulationData != null && startingElement.getElementState() != null) {
                        startingElement.getElementState().setInFullscreen(false);
                        startingElement.getElementState().setManipulationData(startingManipulationData);

                        LogUtil.d(TAG, "pagingSelection() - Updating element");
                        updateElement(startingElement, true, updateOtherClients);
                    }

                    // Restores the z saved on entry and detaches the overlay. The overlay field
                    // itself is left set here.
                    startingElement.setZ(startingElementZ);
                    containerWorkspaceElements.removeView(overlayView);

                    for (int i = 0; i < containerWorkspaceElements.getChildCount(); i++) {
                        View child = containerWorkspaceElements.getChildAt(i);
                        LogUtil.d(TAG, "pagingSelection() - Container child " + i + ": " + child);
                    }
                }
                // Released in every exit path, so that later strokes go to the page.
                startingElement = null;
            }
            return true;
        } else {
            startingElement = null;
            return false;
        }
    }

    public boolean isElementEdit() {
        return elementEdit;
    }

    public void setElementEdit(Boolean elementEdit) {
        // The Boolean argument is unboxed on assignment, so a null value throws
        // NullPointerException.
        this.elementEdit = elementEdit;
    }

    public void disableElementPaging() {
        // Clears only the flag. The overlay, z and fullscreen state are left as they are.
        elementPaging = false;
    }

    public boolean isElementPaging() {
        return elementPaging;
    }

    public void setElementPaging(Boolean elementPaging) {
        this.elementPaging = elementPaging;
    }

    /**
     * onDown returns true so that the detector keeps following the touch sequence and can
     * recognize a second tap. Only onDoubleTap acts, by running eventDoubleTap.
     */
    private final GestureDetector gestureDetectorDoubleTap = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (eventDoubleTap != null)
                eventDoubleTap.run();
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }
    });

    /**
     * Path of the local stroke in progress, rebuilt on each ACTION_DOWN. skipTimer is the time of
     * the last accepted ACTION_MOVE.
     */
    private Path mPath = new Path();
    private long skipTimer = 0;

    /**
     * Attached to the container by refreshCanvas and removed by renderPage. With DRAW and write
     * permission it draws the stroke and queues a stroke message. With SELECTION and write
     * permission it passes the event to the gesture listener. With SCREENSHOT_SELECTION it passes
     * the event on. Every other case returns false.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        @SuppressLint("StaticFieldLeak")
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;
            int action = event.getAction();
            float eventX = event.getX();
            float eventY = event.getY();
            // Captured now, so the queued message carries the pencil of this event even if the
            // selection changes before the task runs.
            Pencil pencil = selectedPencil;
            if (selectedTools == Tools.DRAW && ConnectionManager.isCanWrite()) {
                // draw with finger
                final int widthStroke = getPencilSize();
                // The point is computed once and used both for drawing and for the message.
                final PointF point = getNewPoint(eventX, eventY);
                isCurrentTouchAPoint = true;
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // A new stroke starts a new path and resets the shared paint. Width and
                        // corner radius come from the bar: width 8 rounds corners with radius 4.
                        mPath = new Path();
                        mPath.moveTo(point.x, point.y);
                        mCurX = point.x;
                        mCurY = point.y;
                        mPaintDraw.setStrokeWidth(widthStroke);
                        mPaintDraw.setPathEffect(new CornerPathEffect(widthStroke / 2f));
                        // The eraser paints transparent with SRC_OUT. Output alpha is source alpha
                        // times (1 - destination alpha), and the source alpha is 0, so every pixel
                        // under the stroke becomes fully transparent.
                        if (selectedPencil == Pencil.ERASE) {
                            mPaintDraw.setColor(Color.TRANSPARENT);
                            mPaintDraw.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
                        } else {
                            // Keeps only the RGB bits and forces full opacity: color 0x64FF0000
                            // gives "#FFFF0000". Highlighter transparency comes from the layer's
                            // alpha, not from the color.
                            mPaintDraw.setColor(Color.parseColor(String.format("#FF%06X", (0xFFFFFF & paintPencil0.getColor()))));
                            mPaintDraw.setXfermode(null);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves that arrive within SKIP_TIME_FPS ms of the last accepted one
                        // return false at once, so they are neither drawn nor sent.
                        if (System.currentTimeMillis() - skipTimer < Configuration.SKIP_TIME_FPS) {
                            return false;
                        }
                        skipTimer = System.currentTimeMillis();

                        // Any move away from the last point turns the touch into a line, so it is
                        // drawn as a path rather than a dot.
                        if (point.x != mCurX || point.y != mCurY) {
                            isCurrentTouchAPoint = false;
                        }

                        // Smooths with a quadratic curve: the previous point is the control and
                        // the midpoint is the end. From (10,10) to (20,30) the curve ends at
                        // (15,20).
                        mPath.quadTo(mCurX, mCurY, (point.x + mCurX) / 2, (point.y + mCurY) / 2);
                        mCurX = point.x;
                        mCurY = point.y;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Closes the path with a straight segment to the last point, so the final
                        // half-segment is not lost.
                        isCurrentTouchAPoint = false;
                        mPath.lineTo(mCurX, mCurY);
                        break;
                }

                // ACTION_DOWN never draws. A move that stays on the same coordinates draws one
                // dot, and the flag is then cleared.
                if (isCurrentTouchAPoint) {
                    Log.d(TAG, "Single point: " + point);
                    if (action != MotionEvent.ACTION_DOWN) {
                        if (startingElement != null) {
                            startingElement.drawPoint(point, mPaintDraw, selectedPencil);
                        } else if (selectedPencil == Pencil.ERASE) {
                            canvasHighlight.drawPoint(point.x, point.y, mPaintDraw);
                            canvas.drawPoint(point.x, point.y, mPaintDraw);
                        } else if (selectedPencil == Pencil.PENCIL_HIGHLIGHTER) {
                            canvasHighlight.drawPoint(point.x, point.y, mPaintDraw);
                        } else {
                            canvas.drawPoint(point.x, point.y, mPaintDraw);
                        }
                        canvasWorkspace.invalidate();
                    }
                    isCurrentTouchAPoint = false;
                } else {
                    // The whole path so far is drawn again on every accepted event, on top of what
                    // the earlier events already painted.
                    if (action != MotionEvent.ACTION_DOWN) {
                        if (startingElement != null) {
                            startingElement.drawPath(mPath, mPaintDraw, selectedPencil);
                        } else if (selectedPencil == Pencil.ERASE) {
                            canvasHighlight.drawPath(mPath, mPaintDraw);
                            canvas.drawPath(mPath, mPaintDraw);
                        } else if (selectedPencil == Pencil.PENCIL_HIGHLIGHTER) {
                            canvasHighlight.drawPath(mPath, mPaintDraw);
                        } else {
                            canvas.drawPath(mPath, mPaintDraw);
                        }
                        canvasWorkspace.invalidate();
                    }
                }

                handled = true;

                // The point and element are captured for the background task, so element strokes
                // keep that element's key even if edit mode ends before the task runs.
                final PointF finalPoint = point;
                final ElementLayout finalElement = startingElement;
                // The single-thread executor keeps messages in touch order, and
                // sendStrokeDataAsync also holds the instance lock while it builds each one.
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        final Object lock = new Object();
                        sendStrokeDataAsync(action, finalPoint.x, finalPoint.y, widthStroke, pencil, new Date(), finalElement, new Runnable() {
                            @Override
                            public void run() {
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            }
                        });
                    }
                });
            } else if (selectedTools == Tools.SELECTION && ConnectionManager.isCanWrite()) {
                checkDoubleTap(event);
                // The selection listener receives the element map and the current tool, and its
                // return value decides whether the touch is consumed.
                handled = selectionGestureListener.onTouchEvent(v, event, elementsList, selectedTools);
            } else if (selectedTools == Tools.SCREENSHOT_SELECTION) {
                handled = screenshotSelectionListener.onTouch(v, event);
            }

            return handled;
        }
    };

    public StrokeData getStrokeData(int action, float eventX, float eventY, int widthStroke, Pencil pencil, Date date, String elementKey) {
        // Page strokes report the page size as their drawing size.
        return this.getStrokeData(action, eventX, eventY, widthStroke, pencil, date, elementKey, widthPageOriginal, heightPageOriginal);
    }

    public StrokeData getStrokeData(int action, float eventX, float eventY, int widthStroke, Pencil pencil, Date date, String elementKey, int widthElement, int heightElement) {
        // Builds one stroke message. The point is written with Locale.ENGLISH and five decimals,
        // so the separator is always a dot: (12.5, 3) becomes "12.50000,3.00000". The size is
        // "w,h", pressure is fixed at 0.5, Mode is 13 for the eraser and 0 otherwise, and the tag
        // is the element key, or "" for the page.
        StrokeData strokeData = new StrokeData();
        strokeData.setPoint(String.format(Locale.ENGLISH, "%.5f,%.5f", eventX, eventY));
        strokeData.setPressureFactor(0.5);
        strokeData.setUID(UID);
        strokeData.setSize(String.format(Locale.ENGLISH, "%d,%d", widthElement, heightElement));
        strokeData.setTime(date);
        strokeData.setMode(pencil == Pencil.ERASE ? MODE_ERASE : 0);
        strokeData.setTag(elementKey);

        DrawingAttributes da = new DrawingAttributes();
        // The color always has full opacity, so whether a stroke is a highlighter travels only in
        // IsHighlighter. Width and height both carry the stroke width.
        da.setColor(String.format("#FF%06X", (0xFFFFFF & paintPencil0.getColor())));
        da.setFitToCurve(true);
        da.setIgnorePressure(false);
        da.setHeight(widthStroke);
        da.setWidth(widthStroke);
        da.setIsHighlighter(pencil == Pencil.PENCIL_HIGHLIGHTER);
        da.setStylusTip(1);
        da.setStylusTipTransform("Identity");

        strokeData.setDrawingAttributes(da);

        // Maps touch actions to the states the private drawn reads back: DOWN is 1, MOVE is 2, and
        // UP or any other action is 0.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                strokeData.setState(1);
                break;
            case MotionEvent.ACTION_MOVE:
                strokeData.setState(2);
                break;
            case MotionEvent.ACTION_UP:
                strokeData.setState(0);
                break;
            default:
                strokeData.setState(0);
                break;
        }
        return strokeData;
    }

    @SuppressLint("StaticFieldLeak")
    public synchronized void sendStrokeDataAsync(int action, float eventX, float eventY, int widthStroke, Pencil pencil, Date date, ElementLayout element, Runnable complete) {
        // The tag stays "" for page strokes, and receivers then draw them on the page layers.
        String tag = "";
        if (element != null && element.getElementInfo() != null) {
            tag = element.getElementInfo().getKey();
        }
        StrokeData strokeData;

        if (element == null) {
            strokeData = getStrokeData(action, eventX, eventY, widthStroke, pencil, date, tag);
        } else {
            // Element strokes use the element's own "Size". Decimals are truncated, so "640.7,480"
            // gives 640 and 480.
            String[] sizes = element.getElementInfo().getSize().split(",");
            int widthElement = (int) Double.parseDouble(sizes[0]);
            int heightElement = (int) Double.parseDouble(sizes[1]);
            strokeData = getStrokeData(action, eventX, eventY, widthStroke, pencil, date, tag, widthElement, heightElement);
        }
        // complete is handed to the sender.
        CommunicationsCenter.getInstance().invokePageDrawAsync(selectedPageKey, strokeData, complete);
    }

    public void setSelectedPencil(Pencil selectedPencil) {
        this.selectedPencil = selectedPencil;
    }

    public Tools getSelectedTools() {
        return selectedTools;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setSelectedTools(Tools selectedTools) {
        // Pinch zoom is on only while the ZOOM tool is chosen, which keeps other tools' gestures
        // away from the zoom layout. zoomLayout must have been bound by initialize.
        this.selectedTools = selectedTools;
        zoomLayout.enableZoom(this.selectedTools == Tools.ZOOM);
    }

    public void renderSelectedPage(LinkedTreeMap data, EventRender listener) {
        if (data == null) {
            Log.d(TAG, "renderSelectedPage() - data was null");
        } else {
            // Stores the "Item1" map as this.data before anything else, because the next step
            // reads its fields from this.data.
            this.data = (LinkedTreeMap) data.get("Item1");

            Log.d(TAG, "DATA:\n" + data.toString());

            Set entrySet = data.keySet();
            for (Object key : entrySet) {
                if (key != null) {
                    Object value = data.get(key);
                    if (value != null) {
                        Log.d(TAG, String.format("DATA VALUE: [%s] = [%s]", key.toString(), value.toString()));
                    }
                }
            }

            // Passes the stored item on. A payload without "Item1" stops there after logging.
            renderSelectedPageFromSingleItem(this.data, listener);
        }
    }

    public void renderSelectedPageFromSingleItem(LinkedTreeMap data, EventRender listener) {
        // The argument is only null-checked. Every value is read from this.data, which must
        // already hold the item, as renderSelectedPage ensures.
        if (data == null) {
            Log.d(TAG, "renderSelectedPageFromSingleItem() - data Item1 was null");
        } else {
            // A missing join URL becomes "", and a missing WebConferenceActive counts as false.
            webConferenceJoinUrl = this.data.get("WebConferenceJoinUrl") != null ? (String) this.data.get("WebConferenceJoinUrl") : "";
            webConferenceActive = this.data.get("WebConferenceActive") != null && (Boolean) this.data.get("WebConferenceActive");

            // The page key comes from the data even when it is null.
            selectedPageKey = (String) this.data.get("SelectedPageKey");
            Log.d(TAG, "SELECTED PAGE in renderSelectedPageFromSingleItem(): " + selectedPageKey);
            pages = (LinkedTreeMap) this.data.get("Pages");

            if (pages != null) {
                Log.d(TAG, "PAGES:\n" + pages.toString());
                Set entrySet = pages.keySet();
                for (Object key : entrySet) {
                    if (key != null) {
                        Object value = pages.get(key);
                        if (value != null) {
                            Log.d(TAG, String.format("PAGE DATA VALUE: [%s] = [%s]", key.toString(), value.toString()));
                        }
                    }
                }

                // Without a selected key, the first page in iteration order is used. Gson's
                // LinkedTreeMap keeps insertion order, so this is the first page as it appeared in
                // the JSON.
                if (selectedPageKey == null && !pages.isEmpty()) {
                    String defaultFirstPageKey = (String) pages.keySet().toArray()[0];
                    if (defaultFirstPageKey != null) {
                        selectedPageKey = defaultFirstPageKey;
                        Log.d(TAG, "SELECTED DEFAULT FIRST PAGE: " + selectedPageKey);
                    }
                }
            }

            List<LinkedTreeMap> documents = (ArrayList) this.data.get("Documents");

            // The document list is rebuilt from scratch, and a missing "Documents" entry leaves it
            // empty.
            listMeetingDocument.clear();
            if (documents != null) {
                for (LinkedTreeMap doc : documents) {
                    MeetingDocument meetingDocument = new MeetingDocument(doc);
                    listMeetingDocument.add(meetingDocument);
                }
            }

            renderPage(selectedPageKey, listener);
        }
    }

    public synchronized void destroy() {

        stopAllVideos();
        canvasWorkspaceElements.setImageBitmap(null);
        canvasWorkspaceHighlight.setImageBitmap(null);
        canvasWorkspace.setImageBitmap(null);

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;

        if (bitmapHighlight != null && !bitmapHighlight.isRecycled()) {
            bitmapHighlight.recycle();
        }
        bitmapHighlight = null;

        if (bitmapElements != null && !bitmapElements.isRecycled()) {
            bitmapElements.recycle();
        }
        bitmapElements = null;
    }

    public void stopAllVideos() {
        // Stops and rewinds the player of every MP4 element found among the container's children.
        // An exception anywhere ends the loop without further action.
        try {
            if (containerWorkspaceElements != null) {
                for (int i = 0; i < containerWorkspaceElements.getChildCount(); i++) {
                    View child = containerWorkspaceElements.getChildAt(i);
                    if (child instanceof ElementLayout) {
                        ElementLayout el = (ElementLayout) child;
                        if (el.getElementType() == ElementType.MP4) {
                            Player player = playerViewOf(el).getPlayer();
                            if (player != null) {
                                player.stop();
                                player.seekTo(0L);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    public Set getAllPageKeys() {
        // Returns the live key set of the stored Pages map, or an empty set before the first
        // render.
        Set entrySet;
        if (data == null) {
            entrySet = Collections.emptySet();
        } else {
            LinkedTreeMap pages = (LinkedTreeMap) data.get("Pages");
            entrySet = pages.keySet();
        }
        return entrySet;
    }

    public int getNextPageKey() {
        // Reads the first three characters of each page key as a number and returns the highest
        // plus one. Keys "001-a" and "007-b" give 8, keys whose prefix is not a number are
        // skipped, and no numbered keys give 1.
        int max = 0;
        Set entrySet = getAllPageKeys();
        for (Object key : entrySet.toArray(new Object[entrySet.size()])) {
            String keyString = (String) key;
            Log.d(TAG, "FOUND PAGE: " + keyString);
            String keyNumber = keyString.substring(0, 3);
            try {
                int keyNumberValue = Integer.parseInt(keyNumber);

                if (keyNumberValue > max) {
                    max = keyNumberValue;
                }
            } catch (NumberFormatException e) {
                Log.d(TAG, "Exception when trying to convert " + keyNumber + " to number");
            }
        }

        return max + 1;
    }

    public String getNextPageId() {

        int nextPageNumber = getNextPageKey();
        String numberString = String.valueOf(nextPageNumber);
        while (numberString.length() < 3) {
            numberString = "0" + numberString;
        }

        Log.d(TAG, "NEW PAGE NUMBER: " + numberString);
        String hashString = SecureUtil.generateSecureRandomString(22);
        Log.d(TAG, "NEW PAGE HASH: " + hashString);

        String completeNewPageId = numberString + "-" + hashString;
        Log.d(TAG, "NEW PAGE COMPLETE ID: " + completeNewPageId);

        return completeNewPageId;
    }

    public synchronized void downloadAllFiles(Context context, String pageKey) {

        if (data != null) {
            LinkedTreeMap pages = (LinkedTreeMap) data.get("Pages");
            LinkedTreeMap page = (LinkedTreeMap) pages.get(pageKey);
            LinkedTreeMap elements = (LinkedTreeMap) page.get("Elements");
            FileServiceManager fileServiceManager = new FileServiceManager();

            if (elements != null) {
                Set elementsKeySet = elements.keySet();
                for (Object keyElement : elementsKeySet) {
                    ElementInfo elementInfo = new ElementInfo((LinkedTreeMap) elements.get(keyElement));
                    String fileId = elementInfo.getFileId();
                    fileServiceManager.downloadSync(context, fileId);
                }
            }
        }
    }

    public synchronized void downloadAllFiles(Context context) {

        if (data != null) {
            LinkedTreeMap pages = (LinkedTreeMap) data.get("Pages");
            Set pagesSet = pages.keySet();
            for (Object keyPage : pagesSet) {
                LinkedTreeMap page = (LinkedTreeMap) pages.get(keyPage);
                LinkedTreeMap elements = (LinkedTreeMap) page.get("Elements");
                FileServiceManager fileServiceManager = new FileServiceManager();

                if (elements != null) {
                    Set elementsKeySet = elements.keySet();
                    for (Object keyElement : elementsKeySet) {
                        ElementInfo elementInfo = new ElementInfo((LinkedTreeMap) elements.get(keyElement));
                        String fileId = elementInfo.getFileId();
                        fileServiceManager.downloadSync(context, fileId);
                    }
                }
            }
        }
    }

    /**
     * Inserts or replaces the page and renders the selected page, which shows the new data when it
     * is that page. selectedPageKey is not changed here.
     */
    public synchronized void updatePageData(String pageKey, LinkedTreeMap pageData, EventRender listener) {
        // pages is the same map object as data's "Pages", so the put also changes what
        // getAllPageKeys and downloadAllFiles see.
        if (pages != null && pageData != null) {

            Log.d(TAG, "CREATING OR UPDATE PAGE " + pageKey + "\nWITH DATA: " + pageData.toString());
            pages.put(pageKey, pageData);
            renderPage(selectedPageKey, listener);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public synchronized void renderPage(String pageKey, EventRender listener) {
        if (data != null) {
            if (pages != null) {

                if (pages.size() > 0) {

                    LinkedTreeMap selectedPage = (LinkedTreeMap) pages.get(pageKey);
                    if (selectedPage != null) {
                        int navigationBarHeight = UtilUi.getNavigationHeight(containerWorkspace.getContext());
                        Point realSize = UtilUi.getRealSize(activity);
                        // Size is "w,h" with decimals allowed, and both parts are truncated to
                        // integers.
                        containerSize = (String) selectedPage.get("Size");
                        String[] sizes = containerSize.split(",");
                        widthPageOriginal = (int) Double.parseDouble(sizes[0]);
                        heightPageOriginal = (int) Double.parseDouble(sizes[1]);

                        int width = widthPageOriginal;
                        int height = heightPageOriginal;

                        // Touches during the re-render are ignored, because refreshCanvas attaches
                        // the listener again.
                        containerWorkspace.setOnTouchListener(null);
                        canvasWorkspace.setScaleX(1.0f);
                        canvasWorkspace.setScaleY(1.0f);

                        containerWorkspace.getLayoutParams().width = width;
                        containerWorkspace.getLayoutParams().height = height;

                        canvasWorkspace.getLayoutParams().width = width;
                        canvasWorkspace.getLayoutParams().height = height;
                        canvasWorkspaceHighlight.getLayoutParams().width = width;
                        canvasWorkspaceHighlight.getLayoutParams().height = height;
                        canvasWorkspaceElements.getLayoutParams().width = width;
                        canvasWorkspaceElements.getLayoutParams().height = height;
                        containerWorkspaceElements.getLayoutParams().width = width;
                        containerWorkspaceElements.getLayoutParams().height = height;
                        // Scaling from the top-left corner keeps the translation below simple: the
                        // page grows right and down from its origin.
                        containerWorkspace.setPivotX(0.0f);
                        containerWorkspace.setPivotY(0.0f);
                        // Picks the smaller ratio so that the whole page fits on screen. A
                        // 1280x800 screen and a 1920x1080 page give 0.667 and 0.741, so 0.667 is
                        // used.
                        float scaleWidth = (float) realSize.x / widthPageOriginal;
                        float scaleHeight = (float) realSize.y / heightPageOriginal;
                        startingScale = scaleWidth > scaleHeight ? scaleHeight : scaleWidth;

                        selectionGestureListener.setStartingScale(startingScale);

                        // Zoom is limited to between the fitted scale and three times that scale.
                        zoomLayout.setMinZoom(startingScale, 1);
                        zoomLayout.setMaxZoom(startingScale * 3f, 1);
                        zoomLayout.zoomTo(0.9f, true);

                        containerWorkspace.setClipChildren(true);
                        containerWorkspace.setScaleX(startingScale);
                        containerWorkspace.setScaleY(startingScale);

                        // Centers the page in screen units divided by the scale. With scale 0.667
                        // on a 1280x800 screen, 1280/0.667 is 1920, so marginX is 0. 800/0.667 is
                        // 1200, so marginY is (1200-1080)/2 = 60 minus the navigation bar height;
                        // with a 48 px bar the Y translation is 12 + 48 = 60. Negative margins
                        // become 0.
                        float marginX = ((realSize.x / startingScale) - width) / 2;
                        float marginY = ((realSize.y / startingScale) - height) / 2 - navigationBarHeight;
                        containerWorkspace.setTranslationX(marginX > 0 ? (int) marginX : 0);
                        containerWorkspace.setTranslationY((marginY > 0 ? (int) marginY : 0) + navigationBarHeight);

                        // The three layers are reused across pages of the same size and are
                        // recreated after destroy() has recycled them or when the page size
                        // changes. At ARGB_4444, a 1920x1080 layer takes 1920*1080*2 = 4,147,200 bytes.
                        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                            bitmap = Bitmap.createBitmap(widthPageOriginal, heightPageOriginal, Bitmap.Config.ARGB_4444);
                        }
                        // A new Canvas is made on every render, because the bitmap behind it may
                        // have been replaced.
                        canvas = new Canvas(bitmap);

                        if (bitmapHighlight == null || bitmapHighlight.isRecycled() || bitmapHighlight.getWidth() != width || bitmapHighlight.getHeight() != height) {
                            bitmapHighlight = Bitmap.createBitmap(widthPageOriginal, heightPageOriginal, Bitmap.Config.ARGB_4444);
                        }
                        canvasHighlight = new Canvas(bitmapHighlight);

                        if (bitmapElements == null || bitmapElements.isRecycled() || bitmapElements.getWidth() != width || bitmapElements.getHeight() != height) {
                            bitmapElements = Bitmap.createBitmap(widthPageOriginal, heightPageOriginal, Bitmap.Config.ARGB_4444);
                        }
                        canvasElements = new Canvas(bitmapElements);

                        // Reused bitmaps still hold the previous page, so all three are cleared to
                        // transparent.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        canvasHighlight.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        canvasElements.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                        // The background and grid are queued on the UI thread, and the element map
                        // is emptied before the page's elements are added back.
                        updateGridBackground(pageKey);
                        clearAllElements();

                        LinkedTreeMap elements = (LinkedTreeMap) selectedPage.get("Elements");

                        if (elements != null) {
                            Set entrySet = elements.keySet();
                            for (Object keyElement : entrySet) {
                                ElementInfo elementInfo = new ElementInfo((LinkedTreeMap) elements.get(keyElement));
                                // The element's key is taken from its map key in Elements.
                                elementInfo.setKey(keyElement.toString());

                                // addElementToPage creates the view through the factory on the UI
                                // thread. setPageElementFiles acts only for keys already present
                                // in elementsList.
                                addElementToPage(pageKey, elementInfo, null, null);
                                setPageElementFiles(pageKey, elementInfo.getKey(), elementInfo.getFileId(), elementInfo.getPdfFileId(), elementInfo.getCurrentIndex());
                            }
                        }

                        // Each saved stroke has DrawingAttributes (Color, Height, IsHighlighter)
                        // and StylusPoints with X and Y in page units. A single point becomes a
                        // filled circle, so Height 6 draws radius 3. Several points become a
                        // straight polyline with none of the curve smoothing used for live
                        // strokes.
                        ArrayList strokes = (ArrayList) selectedPage.get("Strokes");
                        if (strokes != null) {
                            for (int i = 0; i < strokes.size(); i++) {
                                LinkedTreeMap strokeData = (LinkedTreeMap) strokes.get(i);
                                LinkedTreeMap DrawingAttributes = (LinkedTreeMap) strokeData.get("DrawingAttributes");
                                String color = (String) DrawingAttributes.get("Color");
                                Double Height = (Double) DrawingAttributes.get("Height");
                                Boolean IsHighlighter = (Boolean) DrawingAttributes.get("IsHighlighter");

                                ArrayList StylusPoints = (ArrayList) strokeData.get("StylusPoints");

                                Paint paintStroke = getPaintStroke(color, Height);
                                Path path = new Path();
                                if (StylusPoints.size() == 1) {
                                    LinkedTreeMap point = (LinkedTreeMap) StylusPoints.get(0);
                                    Double X = (Double) point.get("X");
                                    Double Y = (Double) point.get("Y");
                                    paintStroke.setStyle(Paint.Style.FILL);
                                    if (IsHighlighter) {
                                        canvasHighlight.drawCircle(X.floatValue(), Y.floatValue(), Height.floatValue() / 2, paintStroke);
                                    } else {
                                        canvas.drawCircle(X.floatValue(), Y.floatValue(), Height.floatValue() / 2, paintStroke);
                                    }

                                } else {
                                    for (int j = 0; j < StylusPoints.size(); j++) {
                                        LinkedTreeMap point = (LinkedTreeMap) StylusPoints.get(j);
                                        Double X = (Double) point.get("X");
                                        Double Y = (Double) point.get("Y");

                                        if (j == 0) {
                                            path.moveTo(X.floatValue(), Y.floatValue());
                                        } else {
                                            path.lineTo(X.floatValue(), Y.floatValue());
                                        }
                                    }

                                    if (IsHighlighter) {
                                        canvasHighlight.drawPath(path, paintStroke);
                                    } else {
                                        canvas.drawPath(path, paintStroke);
                                    }
                                }
                            }
                        }

                    } else {
                        Log.d(TAG, "SELECTED PAGE WAS NULL");
                    }

                }
            }

            // The no-argument Handler uses the calling thread's Looper, so renderPage must run on
            // a thread that has one, such as the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onComplete();
                }
            }, WAIT_RENDER);
        }
    }

    /**
     * A video element's layout is a RelativeLayout whose first child is the PlayerView.
     */
    private static PlayerView playerViewOf(ElementLayout video) {
        // Throws ClassCastException if the content view is not a RelativeLayout or its first child
        // is not a PlayerView.
        return (PlayerView) ((RelativeLayout) video.getContentView()).getChildAt(0);
    }

    /**
     * The key map is emptied at once; the view removal runs on the UI thread, after the players of
     * the removed video elements are released.
     */
    private void clearAllElements() {
        // Lock order here is instance lock, when the caller holds it, then elementsList. The UI
        // task counts children at the moment it runs.
        synchronized (elementsList) {
            elementsList.clear();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < containerWorkspaceElements.getChildCount(); i++) {
                            View child = containerWorkspaceElements.getChildAt(i);
                            if (child instanceof ElementLayout && ((ElementLayout) child).getElementType() == ElementType.MP4) {
                                Player player = playerViewOf((ElementLayout) child).getPlayer();
                                if (player != null) {
                                    player.release();
                                }
                            }
                        }
                        containerWorkspaceElements.removeAllViews();
                    }
                });
            }
        }
    }

    private Paint getPaintStroke(String color, Double height) {
        // Paint used for saved and action strokes. Color.parseColor accepts "#RRGGBB" or
        // "#AARRGGBB" and throws IllegalArgumentException for other text. The stroke width is the
        // height, and the corner radius is half of it.
        Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

        paintStroke.setColor(Color.parseColor(color));
        paintStroke.setStrokeWidth(height.floatValue());
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setPathEffect(new CornerPathEffect(height.floatValue() / 2));
        paintStroke.setStrokeJoin(Paint.Join.ROUND);
        paintStroke.setStrokeCap(Paint.Cap.ROUND);
        paintStroke.setDither(true);

        return paintStroke;
    }

    /**
     * Remote stroke messages collected per sender UID until drawn. TreeMap gives sorted iteration;
     * lookups are by UID only.
     */
    private final Map<String, List<StrokeData>> mapStrokeData = new TreeMap<>();

    @SuppressLint("StaticFieldLeak")
    public synchronized void drawn(String pageKey, final StrokeData data) {
        if (pageKey != null && pageKey.equalsIgnoreCase(selectedPageKey)) {
            synchronized (mapStrokeData) {
                if (data.getState() == 1 || !mapStrokeData.containsKey(data.getUID())) {
                    mapStrokeData.put(data.getUID(), new ArrayList<>());
                }
                List<StrokeData> strokeDataList = mapStrokeData.get(data.getUID());
                strokeDataList.add(data);
                mapStrokeData.put(data.getUID(), strokeDataList);

                if (data.getState() == 0 || strokeDataList.size() > 2) {

                    // The first message's tag picks the target. A non-empty tag draws inside that
                    // element, and a tag with no matching element drops the stroke. An empty tag
                    // draws on the page layers.
                    String tag = strokeDataList.get(0).getTag();
                    if (!TextUtils.isEmpty(tag)) {
                        ElementLayout element = elementsList.get(tag);

                        if (element != null) {
                            element.drawn(strokeDataList);
                            element.getCanvasView().refreshCanvas();
                            refreshDrawingCanvas();
                        }
                    } else {
                        drawn(strokeDataList);
                        refreshDrawingCanvas();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds a remote stroke in the same way as the local one: state 1 moves to the point, state
     * 2 curves to the midpoint, and state 0 adds the final straight segment if the stroke moved.
     * Width, color and erase mode are applied when a state-1 message is reached.
     */
    private void drawn(List<StrokeData> strokeDataList) {
        StrokeData first = strokeDataList.get(0);
        Boolean IsHighlighter = first.getDrawingAttributes().getIsHighlighter();
        Double Height = first.getDrawingAttributes().getWidth();
        String color = first.getDrawingAttributes().getColor();

        Paint paintDraw = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintDraw.setStyle(Paint.Style.STROKE);
        paintDraw.setStrokeJoin(Paint.Join.ROUND);
        paintDraw.setStrokeCap(Paint.Cap.ROUND);
        paintDraw.setDither(true);
        Path path = new Path();
        float x;
        float y;
        boolean singlePoint = true;
        float curX = 0;
        float curY = 0;

        for (int j = 0; j < strokeDataList.size(); j++) {
            StrokeData strokeData = strokeDataList.get(j);
            int action = strokeData.getState();
            // Points arrive as "x,y" written with dot decimals by getStrokeData.
            String[] split = strokeData.getPoint().split(",");
            x = Float.parseFloat(split[0]);
            y = Float.parseFloat(split[1]);

            if (action == 1) {
                // ACTION_DOWN
                path = new Path();

                path.moveTo(x, y);
                curX = x;
                curY = y;
                paintDraw.setStrokeWidth(Height.floatValue());
                paintDraw.setPathEffect(new CornerPathEffect(Height.floatValue() / 2));
                // Erase strokes use the same transparent SRC_OUT paint as the local eraser, which
                // clears what lies underneath.
                if (first.getMode() == MODE_ERASE) {
                    paintDraw.setColor(Color.TRANSPARENT);
                    paintDraw.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

                } else {
                    paintDraw.setColor(Color.parseColor(color));
                    paintDraw.setXfermode(null);
                }
            } else if (action == 2) {
                // ACTION_MOVE
                if (x != curX || y != curY) {
                    singlePoint = false;
                }
                path.quadTo(curX, curY, (x + curX) / 2, (y + curY) / 2);
                curX = x;
                curY = y;

            } else {
                // ACTION_UP
                if (!singlePoint) {
                    path.lineTo(curX, curY);
                }
            }
        }

        // A stroke that never moved is drawn as a dot at its last point. Erase clears both layers,
        // the highlighter draws on its own layer, and everything else draws on the ink layer.
        if (singlePoint) {
            if (first.getMode() == MODE_ERASE) {
                canvasHighlight.drawPoint(curX, curY, paintDraw);
                canvas.drawPoint(curX, curY, paintDraw);
            } else if (IsHighlighter) {
                canvasHighlight.drawPoint(curX, curY, paintDraw);
            } else {
                canvas.drawPoint(curX, curY, paintDraw);
            }
        } else {
            if (first.getMode() == MODE_ERASE) {
                canvasHighlight.drawPath(path, paintDraw);
                canvas.drawPath(path, paintDraw);
            } else if (IsHighlighter) {
                canvasHighlight.drawPath(path, paintDraw);
            } else {
                canvas.drawPath(path, paintDraw);
            }
        }
    }

    /**
     * Posts invalidation of the ink and highlighter views only; the background layer is not
     * touched.
     */
    private synchronized void refreshDrawingCanvas() {
        Log.d(TAG, "REFRESH DRAWING CANVAS");
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    canvasWorkspaceHighlight.invalidate();
                    canvasWorkspace.invalidate();
                }
            });
        }
    }

    /**
     * Scale that fits the page on screen, computed in renderPage and used as the zoom minimum.
     */
    private float startingScale;

    public synchronized void refreshCanvas() {
        // Binds the current bitmaps to their views and reattaches the touch listener. It must
        // follow renderPage, which may have replaced the bitmaps and removed the listener.
        Log.d(TAG, "REFRESH CANVAS");
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public void run() {
                    canvasWorkspaceElements.setImageBitmap(bitmapElements);
                    canvasWorkspaceElements.invalidate();
                    canvasWorkspaceHighlight.setImageBitmap(bitmapHighlight);
                    canvasWorkspaceHighlight.invalidate();
                    canvasWorkspace.setImageBitmap(bitmap);
                    canvasWorkspace.invalidate();
                    containerWorkspace.setOnTouchListener(onTouchListener);
                }
            });
        }
    }

    public int getMaxZIndex() {

        // Integer.MIN_VALUE is returned when no element has a zIndex, so callers must check for
        // that value.
        int value = Integer.MIN_VALUE;
        synchronized (elementsList) {
            Set<String> elementKeys = elementsList.keySet();
            for (String key : elementKeys) {
                if (elementsList.get(key) != null && elementsList.get(key).getElementInfo() != null
                        && elementsList.get(key).getElementInfo().getZIndex() != null) {
                    int x = elementsList.get(key).getElementInfo().getZIndex();
                    if (x > value) {
                        value = x;
                    }
                }
            }
            return value;
        }
    }

    public HashMap<String, ElementLayout> getElementsList() {
        // Returns the live map. This class synchronizes on the map itself for every access.
        return elementsList;
    }

    public int getMinZIndex() {

        // Integer.MAX_VALUE is returned when no element has a zIndex.
        int value = Integer.MAX_VALUE;
        synchronized (elementsList) {
            Set<String> elementKeys = elementsList.keySet();
            for (String key : elementKeys) {
                if (elementsList.get(key) != null && elementsList.get(key).getElementInfo() != null
                        && elementsList.get(key).getElementInfo().getZIndex() != null) {
                    int x = elementsList.get(key).getElementInfo().getZIndex();
                    if (x < value) {
                        value = x;
                    }
                }
            }
            return value;
        }
    }

    public synchronized void updatePageElement(String elementKey, ElementState elementState) {
        // Applies a state that has no user attached.
        this.updatePageElement(elementKey, elementState, null);
    }

    @SuppressLint("ResourceAsColor")
    public synchronized void updatePageElement(String elementKey, ElementState elementState, MeetingUser user) {

        // Applies one element state on the UI thread and does nothing for an unknown key or a null
        // state. Fullscreen hides the ink layers and fits the element to the page at z Z_MAX. A
        // state without fullscreen shows the layers and removes any overlay. Geometry, z,
        // selection and type-specific content (PDF page, URL, marker and text colors, live or
        // placeholder child) are then updated. user is null for local calls and names the sender
        // for remote ones.
        LogUtil.d(TAG, "updatePageElement() - CURRENT TOOLS begin: " + selectedTools);

        synchronized (elementsList) {
            if (elementsList.containsKey(elementKey)) {

                if (elementState != null) {

                    LogUtil.d(TAG, "updatePageElement() - STATE\n" + elementState.toString());

                    activity.runOnUiThread(() -> {

                        if (elementState.getInFullscreen() != null && elementState.getInFullscreen()) {

                            LogUtil.d(TAG, "updatePageElement() - Element in fullscreen, we also (NOT) set the draw");
                            canvasWorkspace.setVisibility(View.INVISIBLE);
                            canvasWorkspaceHighlight.setVisibility(View.INVISIBLE);
                            // When no mode is active, another client's fullscreen takes this
                            // element as startingElement, so local strokes go into it. The overlay
                            // is created here but not attached; editSelection attaches an existing
                            // overlay.
                            if (overlayView == null && startingElement == null) {

                                LogUtil.d(TAG, "updatePageElement() - Overlay and startingElement are null, so we create the overlay and retrieve the starting element");

                                startingElement = elementsList.get(elementKey);
                                overlayView = new View(startingElement.getContext());
                                overlayView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                            }

                        } else {

                            LogUtil.d(TAG, "updatePageElement() - Element not in fullscreen, we also (NOT) set the selection and remove and hide the overlay");

                            canvasWorkspace.setVisibility(View.VISIBLE);
                            canvasWorkspaceHighlight.setVisibility(View.VISIBLE);
                            // The element taken above for another client's fullscreen is released
                            // when that client (user) ends it. Local edit and paging release their own.
                            if (user != null && startingElement == elementsList.get(elementKey)) {
                                startingElement = null;
                            }
                            hideOverlay();
                        }

                        ((WhiteboardActivity) canvasWorkspace.getContext()).invalidateOptionsMenu();
                        LogUtil.d(TAG, "updatePageElement() - CURRENT TOOLS after menu invalidate: " + selectedTools);

                        if (elementState.getInFullscreen() != null && elementState.getInFullscreen()) {
                            LogUtil.d(TAG, "updatePageElement() - Fullscreen");

                            // Replaces the manipulation data with a fit that is centered
                            // horizontally and at the top. For an 800x600 element on a 1920x1080
                            // page, 1920/800 = 2.4 would make the height 1440, so 1080/600 = 1.8
                            // is used and X = (1920 - 1440)/2 = 240. Elements with width not
                            // greater than height go to the height fit: 600x800 gives 1080/800 =
                            // 1.35 and X = (1920 - 810)/2 = 555.
                            elementState.setManipulationData(new ManipulationData());

                            String[] sizeElementStrings = elementState.getSize().split(",");
                            int widthElement = (int) Double.parseDouble(sizeElementStrings[0]);
                            int heightElement = (int) Double.parseDouble(sizeElementStrings[1]);

                            if (widthElement > heightElement) {
                                double scale = widthPageOriginal / (double) widthElement;
                                if (heightPageOriginal < heightElement * scale) {
                                    scale = heightPageOriginal / (double) heightElement;
                                }

                                elementState.getManipulationData().setScaleX(scale);
                                elementState.getManipulationData().setScaleY(scale);
                                elementState.getManipulationData().setX((widthPageOriginal - (widthElement * scale)) / 2);
                                elementState.getManipulationData().setY(0.0);
                            } else {
                                double scale = heightPageOriginal / (double) heightElement;

                                elementState.getManipulationData().setScaleX(scale);
                                elementState.getManipulationData().setScaleY(scale);
                                elementState.getManipulationData().setX((widthPageOriginal - (widthElement * scale)) / 2);
                                elementState.getManipulationData().setY(0.0);
                            }
                            elementState.getManipulationData().setRotation(0.0);

                        } else {
                            LogUtil.d(TAG, "updatePageElement() - Not fullscreen");
                        }

                        ElementLayout elementLayout = elementsList.get(elementKey);
                        if (elementLayout == null) {
                            LogUtil.d(TAG, "View was null in updatePageElement");
                        } else {

                            // For a state without fullscreen, this is the data carried by the
                            // state itself.
                            ManipulationData manipulationData = elementState.getManipulationData();

                            manipulateViewElement(elementLayout, elementState.getSize(), manipulationData);

                            // The state is stored and the element is marked as selected for every
                            // applied state, including remote ones.
                            elementLayout.setElementState(elementState);
                            ElementLayout.setSelectedElementLayout(elementLayout);

                            // zIndex 42 gives z 0.042. A fullscreen element goes to 999, and any
                            // overlay sits one below.
                            float z;
                            if (elementState.getInFullscreen() != null && elementState.getInFullscreen()) {
                                z = Z_MAX;
                            } else {
                                z = elementState.getZIndex() / Z_FACTOR;
                            }

                            if (overlayView != null) {
                                LogUtil.d(TAG, "updatePageElement() - Overlay not null, getting translated in Z dir by " + (z - 1));
                                ViewCompat.setTranslationZ(overlayView, z - 1);
                            }
                            LogUtil.d(TAG, "updatePageElement() - Standard view translated in Z dir by " + z);
                            ViewCompat.setTranslationZ(elementLayout, z);

                            // Animates the layout changes inside the element's canvas view.
                            TransitionManager.beginDelayedTransition(elementLayout.getCanvasView());

                            try {
                                // The second argument to jumpTo is the sender's id, or null for a
                                // local state. The onUserPageChange handler set in
                                // setPageElementFiles receives a user value and does not send the
                                // change on when that value is non-empty.
                                if (elementLayout.getElementType() == ElementType.PDF) {
                                    PDFView pdfView = (PDFView) elementLayout.getContentView();

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LogUtil.d(TAG, "updatePageElement() - PDF Jumping to page: " + elementState.getCurrentIndex());
                                            pdfView.jumpTo(elementState.getCurrentIndex().intValue(), user != null ? user.getUserUniqueId() : null);
                                        }
                                    });
                                }

                                // The state is JSON text. "Address" is loaded, and optString gives
                                // "" when it is missing.
                                if (elementLayout.getElementType() == ElementType.URL && elementState.getState() != null && !TextUtils.isEmpty(elementState.getState().toString())) {
                                    WebView webView = (WebView) elementLayout.getContentView();
                                    String address = new JSONObject(elementState.getState().toString()).optString("Address");
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            webView.loadUrl(address);
                                        }
                                    });
                                }

                                // Marker background and text foreground fall back to white and
                                // black. An unparsable color throws and is caught below, which
                                // skips the remaining type branches.
                                if (elementLayout.getElementType() == ElementType.MARKER && elementState.getState() != null && !TextUtils.isEmpty(elementState.getState().toString())) {
                                    ImageView imageView = (ImageView) elementLayout.getContentView();
                                    int jsonBackground = Color.parseColor(new JSONObject(elementState.getState().toString()).optString("Background", "#FFFFFF"));
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            imageView.setBackgroundColor(jsonBackground);
                                        }
                                    });
                                }

                                if (elementLayout.getElementType() == ElementType.TEXT && elementState.getState() != null && !TextUtils.isEmpty(elementState.getState().toString())) {
                                    AppCompatTextView textView = (AppCompatTextView) elementLayout.getContentView();
                                    int jsonForeground = Color.parseColor(new JSONObject(elementState.getState().toString()).optString("Foreground", "#000000"));
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            textView.setTextColor(jsonForeground);
                                        }
                                    });
                                }

                                // In both stream and video elements, child 0 is the live view and
                                // child 1 the placeholder image. Fullscreen shows the live view;
                                // otherwise the placeholder is shown.
                                if (elementLayout.getElementType() == ElementType.MAGOCAST && elementState.getInFullscreen()) {
                                    RelativeLayout magocastContainer = (RelativeLayout) elementLayout.getContentView();
                                    activity.runOnUiThread(() -> {
                                        magocastContainer.getChildAt(0).setVisibility(View.VISIBLE);
                                        magocastContainer.getChildAt(1).setVisibility(View.GONE);
                                    });
                                }

                                if (elementLayout.getElementType() == ElementType.MAGOCAST && !elementState.getInFullscreen()) {
                                    RelativeLayout magocastContainer = (RelativeLayout) elementLayout.getContentView();
                                    activity.runOnUiThread(() -> {
                                        magocastContainer.getChildAt(0).setVisibility(View.GONE);
                                        magocastContainer.getChildAt(1).setVisibility(View.VISIBLE);
                                    });
                                }

                                if (elementLayout.getElementType() == ElementType.MP4 && elementState.getInFullscreen()) {
                                    RelativeLayout videoContainer = (RelativeLayout) elementLayout.getContentView();
                                    activity.runOnUiThread(() -> {
                                        videoContainer.getChildAt(0).setVisibility(View.VISIBLE);
                                        videoContainer.getChildAt(1).setVisibility(View.GONE);
                                    });
                                }

                                if (elementLayout.getElementType() == ElementType.MP4 && !elementState.getInFullscreen()) {
                                    RelativeLayout videoContainer = (RelativeLayout) elementLayout.getContentView();
                                    activity.runOnUiThread(() -> {
                                        videoContainer.getChildAt(0).setVisibility(View.GONE);
                                        videoContainer.getChildAt(1).setVisibility(View.VISIBLE);
                                    });
                                }

                            } catch (Exception e) {
                                LogUtil.d("updatePageElement() - ERROR: ", !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "Error while updating page element");
                            }
                        }
                    });

                }
            }
        }
    }

    /**
     * Acts only when pageKey is the page on screen; selectedPageKey must be non-null here. A new
     * key has its view built by the factory on the UI thread, stored in elementsList, given its
     * geometry and added to the container. A known key is treated as a state update built from the
     * info, and its file content is refreshed for names ending in "txt" or "url".
     */
    public synchronized void addElementToPage(String pageKey, ElementInfo elementInfo, MeetingUser user, String date) {
        if (this.selectedPageKey.equalsIgnoreCase(pageKey)) {
            synchronized (elementsList) {
                if (!elementsList.containsKey(elementInfo.getKey())) {
                    // Records the new element's zIndex before the view exists.
                    lastZIndex = elementInfo.getZIndex();

                    activity.runOnUiThread(() -> {
                        ElementsFactory.addElement(activity, elementInfo, elementLayout -> {
                            synchronized (elementsList) {
                                elementsList.put(elementInfo.getKey(), elementLayout);
                            }
                            LogUtil.d(TAG, "ADDED ELEMENT " + elementInfo.getKey() + " TO ELEMENT LIST");
                            manipulateViewElement(elementLayout, elementInfo.getSize(), elementInfo.getManipulationData());
                            // The add is posted again, so it runs after the current UI task has
                            // finished.
                            activity.runOnUiThread(() -> containerWorkspaceElements.addView(elementLayout));
                        });
                    });
                } else {
                    // The state carries geometry and zIndex only. InFullscreen stays null, which
                    // updatePageElement treats as not fullscreen.
                    ElementState elementState = new ElementState();
                    elementState.setManipulationData(elementInfo.getManipulationData());
                    elementState.setSize(elementInfo.getSize());
                    elementState.setZIndex(elementInfo.getZIndex());
                    updatePageElement(elementInfo.getKey(), elementState, user);

                    if (elementInfo.getName().endsWith("txt") || elementInfo.getName().endsWith("url")) {
                        setPageElementFiles(pageKey, elementInfo.getKey(), elementInfo.getFileId(), elementInfo.getPdfFileId(), elementInfo.getCurrentIndex());
                    }

                    if (elementInfo.getName().endsWith("pdf")) {
                        LogUtil.d("test", elementInfo.getName());
                    }
                }
            }
        }
    }

    /**
     * Acts only for the page on screen and a known key. A video's player is stopped and released
     * in a UI task queued before the view removal. The key leaves the map at once, so later
     * updates for it are ignored.
     */
    public synchronized void deleteElementFromPage(String pageKey, String elementKey, MeetingUser user, String date) {
        synchronized (elementsList) {
            if (selectedPageKey.equalsIgnoreCase(pageKey)
                    && elementsList.containsKey(elementKey)) {
                ElementLayout elementLayout = elementsList.get(elementKey);

                if (elementLayout != null && elementLayout.getElementType() == ElementType.MP4) {
                    PlayerView playerView = playerViewOf(elementLayout);
                    activity.runOnUiThread(() -> {
                        try {
                            playerView.getPlayer().stop();
                            playerView.getPlayer().release();
                        } catch (Exception e) {

                        }
                    });
                }

                elementsList.remove(elementKey);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        containerWorkspaceElements.removeView(elementLayout);
                    }
                });
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public synchronized void setPageElementFiles(String pageKey, String elementKey, String fileId, String pdfFileId, int currentIndex) {
        if (fileId != null && !fileId.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {

            synchronized (elementsList) {

                LogUtil.d(TAG, "fileId == pdfFileID ? -> " + fileId.equals(pdfFileId));
                LogUtil.d(TAG, "selectedPageKey = " + selectedPageKey);
                LogUtil.d(TAG, "pageKey = " + pageKey);
                LogUtil.d(TAG, "elementsList.containsKey(elementKey) = " + elementsList.containsKey(elementKey));

                if (selectedPageKey.equalsIgnoreCase(pageKey)
                        && elementsList.containsKey(elementKey)) {
                    ElementLayout elementLayout = elementsList.get(elementKey);
                    LogUtil.d(TAG, "ElementLayout = " + elementLayout);
                    if (elementLayout != null) {
                        LogUtil.d(TAG, "ElementType = " + elementLayout.getElementType());
                        if (elementLayout.getElementInfo() != null) {
                            elementLayout.getElementInfo().setFileId(fileId);
                            elementLayout.getElementInfo().setPdfFileId(pdfFileId);
                        }

                        // The downloaded file is read as a Java properties file and its "URL"
                        // property is loaded. A download error only clears the web view's
                        // background.
                        if (elementLayout.getElementType() == ElementType.URL) {
                            WebView webView = (WebView) elementLayout.getContentView();

                            FileServiceManager fileServiceManager = new FileServiceManager();
                            fileServiceManager.download(activity, fileId, new OnFileServiceEvent() {
                                @Override
                                public void onError(String error) {
                                    webView.setBackgroundColor(Color.TRANSPARENT);
                                }

                                @Override
                                public void onComplete(String newFileId) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Properties properties = new Properties();
                                                String ini = FileUtil.getStringFromFile(new File(activity.getFilesDir(), newFileId));
                                                if (ini != null) {
                                                    properties.load(new StringReader(ini));
                                                    webView.loadUrl(properties.getProperty("URL"));
                                                }
                                            } catch (Exception ex) {

                                            }
                                        }
                                    });
                                }
                            });
                        }

                        if (elementLayout.getElementType() == ElementType.TEXT) {
                            AppCompatTextView textView = (AppCompatTextView) elementLayout.getContentView();
                            // Offline, the file id is the text file's local path.
                            if (ConnectionManager.isOffline()) {
                                textView.setText(FileUtil.getStringFromFile(new File(fileId)));
                            } else {
                            FileServiceManager fileServiceManager = new FileServiceManager();
                            fileServiceManager.download(activity, fileId, new OnFileServiceEvent() {
                                @Override
                                public void onError(String error) {
                                    textView.setBackgroundColor(Color.TRANSPARENT);
                                    LogUtil.d(TAG, "Error while downloading text file " + fileId + ": " + error);
                                }

                                @Override
                                public void onComplete(String newFileId) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String text = FileUtil.getStringFromFile(new File(activity.getFilesDir(), newFileId));
                                            LogUtil.d(TAG, String.format("Retrieved text: [%s] from file [%s]", text, newFileId));
                                            textView.setText(text);
                                        }
                                    });
                                }
                            });
                            }
                        }

                        // Offline, fileId is a local path. Online, the PDF is fetched by
                        // pdfFileId, not fileId. The view swipes horizontally with page snap and
                        // fling, and fits each page to both sides.
                        if (elementLayout.getElementType() == ElementType.PDF) {
                            PDFView pdfView = (PDFView) elementLayout.getContentView();
                            if (ConnectionManager.isOffline()) {
                                pdfView
                                        .fromFile(new File(fileId))
                                        .swipeHorizontal(true)
                                        .enableDoubletap(false)
                                        .enableSwipe(true)
                                        .autoSpacing(true)
                                        .pageFitPolicy(FitPolicy.BOTH)
                                        .pageSnap(true)
                                        .pageFling(true)
                                        .enableAntialiasing(true)
                                        .load();
                            } else {
                                LogUtil.d(TAG, "A PDF file must be downloded");

                                FileServiceManager fileServiceManager = new FileServiceManager();
                                fileServiceManager.download(activity, pdfFileId, new OnFileServiceEvent() {
                                    @Override
                                    public void onError(String error) {
                                        LogUtil.d(TAG, "Error while downloading file [" + pdfFileId + "]: " + error);
                                    }

                                    @Override
                                    public void onComplete(String newPdfFileId) {
                                        LogUtil.d(TAG, "Downloaded PDF file [" + newPdfFileId + "]");
                                        pdfView
                                                .fromFile(new File(activity.getFilesDir(), newPdfFileId))
                                                .swipeHorizontal(true)
                                                .enableDoubletap(false)
                                                .enableSwipe(true)
                                                .autoSpacing(true)
                                                .pageFitPolicy(FitPolicy.BOTH)
                                                .pageSnap(true)
                                                .pageFling(true)
                                                .enableAntialiasing(true)
                                                .enableAnnotationRendering(true)
                                                .onUserPageChange((page, pageCount, user) -> {

                                                    LogUtil.d(TAG, "PDF ON CHANGE USER PAGE -------------------: " + page + "/" + (pageCount - 1) + " --------------------------------------------");
                                                    LogUtil.d(TAG, "CHANGED USER: " + user);

                                                    LogUtil.d(TAG, "Current tools in pdfView.onPageChanged: " + selectedTools);

                                                    // Page changes act only while startingElement is set
                                                    // by edit, paging or another client's fullscreen.
                                                    // They store the index on both the state and the
                                                    // info and move the element. The state is sent only
                                                    // when the user value is empty, meaning the change
                                                    // was made here.
                                                    if (startingElement != null && startingElement.getElementInfo() != null && startingElement.getElementState() != null) {
                                                        startingElement.getElementState().setCurrentIndex(page);
                                                        startingElement.getElementInfo().setCurrentIndex(page);

                                                        elementLayout.changePage(page);

                                                        if (!TextUtils.isEmpty(user)) {
                                                            LogUtil.d(TAG, "Another user asked to change page: " + user);
                                                            updateElement(startingElement, false, false);
                                                        } else {
                                                            LogUtil.d(TAG, "We requested the change");
                                                            updateElement(startingElement, false, true);
                                                        }

                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                pdfView.requestLayout();
                                                                pdfView.invalidate();
                                                            }
                                                        });
                                                    }
                                                })
                                                .onPageChange((page, pageCount) -> {
                                                    LogUtil.d(TAG, "PDF ON CHANGE NORMAL PAGE -------------------: " + page + "/" + (pageCount - 1) + " --------------------------------------------");
                                                    LogUtil.d(TAG, "Current tools in pdfView.onPageChanged: " + selectedTools);

                                                    // Normal page changes always send the new index with
                                                    // both local application and sending enabled.
                                                    if (startingElement != null && startingElement.getElementInfo() != null && startingElement.getElementState() != null) {
                                                        startingElement.getElementState().setCurrentIndex(page);
                                                        startingElement.getElementInfo().setCurrentIndex(page);

                                                        elementLayout.changePage(page);

                                                        updateElement(startingElement, false);

                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                pdfView.requestLayout();
                                                                pdfView.invalidate();
                                                            }
                                                        });
                                                    }
                                                })
                                                .onLoad(nbPages -> activity.runOnUiThread(() -> LogUtil.d(TAG, "ON LOAD FINISH PDF nbPages: " + nbPages)))
                                                .onError(t -> LogUtil.d(TAG, "ERROR: " + t.getMessage()))
                                                .onRender(nbPages -> {
                                                    // After a render the view is enabled, then disabled
                                                    // again 1000 ms later. The container is asked to
                                                    // update at each step.
                                                    LogUtil.d(TAG, "PDF ON RENDER PAGES -------------------: " + nbPages + " --------------------------------------------");
                                                    pdfView.setEnabled(true);
                                                    ((WhiteboardActivity) activity).requestContainerUpdate();
                                                    pdfView.postDelayed(() -> {
                                                        pdfView.setEnabled(false);
                                                        ((WhiteboardActivity) activity).requestContainerUpdate();
                                                        LogUtil.d(TAG, "POST");
                                                    }, 1000);
                                                })
                                                .load();
                                    }
                                });
                            }
                        }

                        // The downloaded file supplies the placeholder thumbnail, while playback
                        // streams from the server's files endpoint with the current bearer token.
                        // The source loops, controls and touches are off, and prepare alone does
                        // not start playback. Connect and read timeouts are 60000 ms, and the
                        // final true allows redirects across protocols.
                        if (elementLayout.getElementType() == ElementType.MP4) {
                            RelativeLayout videoContainer = (RelativeLayout) elementLayout.getContentView();
                            ImageView placeholderImageView = (ImageView) videoContainer.getChildAt(1);
                            PlayerView videoView = (PlayerView) videoContainer.getChildAt(0);

                            FileServiceManager fileServiceManager = new FileServiceManager();
                            fileServiceManager.download(activity, fileId, new OnFileServiceEvent() {

                                @Override
                                public void onError(String error) {

                                }

                                @Override
                                public void onComplete(String newFileId) {
                                    activity.runOnUiThread(() -> {
                                        File videoFile = new File(activity.getFilesDir(), newFileId);
                                        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

                                        placeholderImageView.setImageBitmap(thumb);

                                        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                                        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
                                        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
                                        ExoPlayer player = ExoPlayerFactory.newSimpleInstance(activity, trackSelector);
                                        videoView.setClickable(false);
                                        videoView.setOnTouchListener(null);
                                        videoView.setUseController(false);
                                        videoView.setEnabled(false);
                                        videoView.hideController();
                                        videoView.setPlayer(player);

                                        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(activity, "Workspace"), null, 60000, 60000, true);
                                        httpDataSourceFactory.setDefaultRequestProperty("Authorization", String.format(Locale.getDefault(), "Bearer %s", ConnectionManager.getCurrentAuthToken()));
                                        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                                        MediaSource videoSource = new ExtractorMediaSource(Uri.parse(ConnectionManager.getCurrentUrl() + "api/files/" + newFileId), httpDataSourceFactory, extractorsFactory, null, null);
                                        LoopingMediaSource loopingMediaSource = new LoopingMediaSource(videoSource);
                                        player.prepare(loopingMediaSource);
                                    });
                                }
                            });
                        }

                        if (elementLayout.getElementType() == ElementType.IMAGE) {
                            ImageView imageView = (ImageView) elementLayout.getContentView();
                            // Offline, fileId is a local image path loaded without resizing, and
                            // svg names go through the vector loader.
                            if (ConnectionManager.isOffline()) {
                                imageView.setPadding(BORDER_ELEMENT, BORDER_ELEMENT, BORDER_ELEMENT, BORDER_ELEMENT);
                                try {
                                    if (activity != null) {
                                        File imgFile = new File(fileId);
                                        if (elementLayout.getElementInfo() != null && elementLayout.getElementInfo().getName().endsWith("svg")) {
                                            GlideToVectorYou.justLoadImage(activity, Uri.fromFile(imgFile), imageView);
                                        } else {
                                            Glide.with(activity).load(imgFile.getAbsolutePath()).into(imageView);
                                        }
                                    }
                                } catch (Exception ex) {

                                }
                            } else {
                                FileServiceManager fileServiceManager = new FileServiceManager();
                                fileServiceManager.download(activity, fileId, new OnFileServiceEvent() {
                                    @Override
                                    public void onError(String error) {
                                        // A failed download marks the image red.
                                        imageView.setBackgroundColor(Color.RED);
                                    }

                                    @Override
                                    public void onComplete(String newFileId) {
                                        activity.runOnUiThread(() -> {
                                            imageView.setPadding(BORDER_ELEMENT, BORDER_ELEMENT, BORDER_ELEMENT, BORDER_ELEMENT);
                                            try {
                                                if (activity != null) {
                                                    String[] sizeElementStrings = elementLayout.getElementInfo().getSize().split(",");
                                                    int widthElement = (int) Double.parseDouble(sizeElementStrings[0]);
                                                    int heightElement = (int) Double.parseDouble(sizeElementStrings[1]);

                                                    // Caps the decode width at 1000 while keeping the
                                                    // aspect ratio, then halves both sides for Glide.
                                                    // 2400x1600 becomes 1000x666 with integer division,
                                                    // and then 500x333.
                                                    if (widthElement > 1000) {
                                                        heightElement = heightElement * 1000 / widthElement;
                                                        widthElement = 1000;
                                                    }

                                                    File imgFile = new File(activity.getFilesDir(), newFileId);
                                                    if (elementLayout.getElementInfo() != null && elementLayout.getElementInfo().getName().endsWith("svg")) {
                                                        GlideToVectorYou.justLoadImage(activity, Uri.fromFile(imgFile), imageView);
                                                    } else {
                                                        RequestOptions requestOptions = new RequestOptions()
                                                                .override(widthElement / 2, (heightElement / 2))
                                                                .fitCenter()
                                                                .encodeQuality(70)
                                                                .downsample(DownsampleStrategy.FIT_CENTER);

                                                        Glide.with(activity).load(imgFile.getAbsolutePath())
                                                                .apply(requestOptions).into(imageView);
                                                    }
                                                }
                                            } catch (Exception ex) {

                                            }
                                        });
                                    }
                                });
                            }

                        }

                        // The downloaded file is JSON with "ServerUrl" and "Identifier". The
                        // socket address is ServerUrl with "websocket" appended directly, with no
                        // separator. Playback renders into child 0 with aspect fit, in "play"
                        // mode.
                        if (elementLayout.getElementType() == ElementType.MAGOCAST) {
                            LogUtil.d(TAG, "Setting a MagoCast element");

                            RelativeLayout magocastContainer = (RelativeLayout) elementLayout.getContentView();
                            ImageView placeholderImageView = (ImageView) magocastContainer.getChildAt(1);
                            placeholderImageView.setVisibility(View.VISIBLE);

                            FileServiceManager fileServiceManager = new FileServiceManager();
                            fileServiceManager.download(activity, fileId, new OnFileServiceEvent() {
                                @Override
                                public void onError(String error) {
                                    magocastContainer.getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
                                    LogUtil.d(TAG, "Error while downloading MagoCast file " + fileId + ": " + error);
                                }

                                @Override
                                public void onComplete(String newFileId) {
                                    activity.runOnUiThread(() -> {

                                        File magoCastInfoFile = new File(activity.getFilesDir(), newFileId);

                                        if (magoCastInfoFile != null) {
                                            String content = FileUtil.getStringFromFile(magoCastInfoFile);
                                            LogUtil.d(TAG, "MagoCast content: " + content);
                                            JsonElement json = new JsonParser().parse(content);
                                            if (json != null && json.isJsonObject()) {
                                                JsonObject jsonMagoCast = json.getAsJsonObject();
                                                if (jsonMagoCast.has("ServerUrl") && jsonMagoCast.has("Identifier")) {
                                                    String serverUrl = jsonMagoCast.get("ServerUrl").getAsString();
                                                    String streamId = jsonMagoCast.get("Identifier").getAsString();
                                                    LogUtil.d(TAG, "MagoCast serverUrl: " + serverUrl + " - identifier: " + streamId);

                                                    Uri uri = Uri.parse(serverUrl);
                                                    if (uri != null) {
                                                        String parsedUrl = serverUrl + "websocket";
                                                        LogUtil.d(TAG, "MagoCast parsedUrl: " + parsedUrl);

                                                        // Each stream element replaces the shared
                                                        // webRTCClient, so the field always refers to the
                                                        // most recently bound stream. The replaced client
                                                        // is released first.
                                                        if (webRTCClient != null) {
                                                            webRTCClient.releaseResources();
                                                        }
                                                        webRTCClient = new WebRTCClient(null, activity);

                                                        //only play mode is implemented in here.
                                                        webRTCClient.setWebRTCListener(new IWebRTCListener() {
                                                            @Override
                                                            public void onDisconnected() {
                                                                LogUtil.d(TAG, "MAGOCAST: onDisconnected");
                                                                webRTCClient.releaseResources();
                                                            }

                                                            @Override
                                                            public void onPublishFinished() {
                                                                LogUtil.d(TAG, "MAGOCAST: onPublishFinished");
                                                            }

                                                            @Override
                                                            public void onPlayFinished() {
                                                                LogUtil.d(TAG, "MAGOCAST: onPlayFinished");
                                                            }

                                                            @Override
                                                            public void onPublishStarted() {
                                                                LogUtil.d(TAG, "MAGOCAST: onPublishStarted");
                                                            }

                                                            @Override
                                                            public void onPlayStarted() {
                                                                LogUtil.d(TAG, "MAGOCAST: onPlayStarted");
                                                            }

                                                            @Override
                                                            public void noStreamExistsToPlay() {
                                                                LogUtil.d(TAG, "MAGOCAST: noStreamExistsToPlay");
                                                            }

                                                            @Override
                                                            public void onError(String description) {
                                                                LogUtil.d(TAG, "MAGOCAST: onError: " + description);
                                                            }

                                                            @Override
                                                            public void onSignalChannelClosed(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code) {
                                                                LogUtil.d(TAG, "MAGOCAST: onSignalChannelClosed: " + code);
                                                                webRTCClient.releaseResources();
                                                            }

                                                            @Override
                                                            public void onConnected() {
                                                                LogUtil.d(TAG, "MAGOCAST: onConnected");
                                                            }

                                                            @Override
                                                            public void onSurfaceInitialized() {
                                                                LogUtil.d(TAG, "MAGOCAST: onSurfaceInitialized");
                                                            }
                                                        });

                                                        // If any mandatory permission is missing, the method
                                                        // returns before renderers are set or the stream
                                                        // starts, which leaves the new client unstarted.
                                                        for (String permission : CallActivity.MANDATORY_PERMISSIONS) {
                                                            LogUtil.d(TAG, "MAGOCAST Check permission " + permission);
                                                            if (activity.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                                                                LogUtil.d(TAG, "MAGOCAST Permission " + permission + " is not granted");
                                                                return;
                                                            }
                                                        }

                                                        webRTCClient.setVideoRenderers(null, (SurfaceViewRenderer) magocastContainer.getChildAt(0));
                                                        webRTCClient.switchVideoScaling(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                                                        webRTCClient.init(parsedUrl, streamId, "play", "", activity.getIntent());

                                                        webRTCClient.startStream();
                                                    } else {
                                                        LogUtil.d(TAG, "MagoCast ServerUrl was not well formed");
                                                    }
                                                }
                                            }
                                        } else {
                                            LogUtil.d(TAG, "Downloaded file " + newFileId + " was null");
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the color in the page map and redraws the background only when that page is on
     * screen. Nothing happens before data is loaded.
     */
    public synchronized void setPageBackground(String pageKey, String color, MeetingUser user, String date) {
        if (data != null) {
            LinkedTreeMap pages = (LinkedTreeMap) data.get("Pages");
            if (pages != null && pages.containsKey(pageKey)) {
                ((LinkedTreeMap) pages.get(pageKey)).put("Background", color);
            }
            if (selectedPageKey != null && selectedPageKey.equalsIgnoreCase(pageKey)) {
                updateGridBackground(pageKey);
            }
        }
    }

    /**
     * On the UI thread, fills the background layer with the page color, or white when none is set,
     * which also covers the old grid, then draws the grid. Cells are width/50 wide: at 1920x1080 a
     * cell is 38.4, giving 50 columns and 28 rows. GridType above 1 draws vertical and horizontal
     * lines, 1 draws horizontal lines only, and 0 draws none.
     */
    private void updateGridBackground(String pageKey) {
        if (data != null) {
            LinkedTreeMap pages = (LinkedTreeMap) data.get("Pages");
            if (pages.containsKey(pageKey)) {
                String color = (String) ((LinkedTreeMap) pages.get(pageKey)).get("Background");
                Double gridType = (Double) ((LinkedTreeMap) pages.get(pageKey)).get("GridType");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        canvasElements.drawColor(color == null ? Color.WHITE : Color.parseColor(color));

                        final int width = canvasElements.getWidth();
                        final int height = canvasElements.getHeight();

                        float cellWidth = width / 50f;
                        int numCol = (int) (width / cellWidth);
                        int numRow = (int) (height / cellWidth);

                        Paint gridPaint = new Paint();
                        gridPaint.setColor(Color.GRAY);
                        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                        gridPaint.setAntiAlias(true);
                        gridPaint.setStrokeWidth(UtilUi.dpToPx(1));

                        if (gridType > 1) {
                            for (int i = 1; i <= numCol; i++) {
                                canvasElements.drawLine(i * cellWidth, 0, i * cellWidth, height, gridPaint);
                            }
                        }
                        if (gridType > 0) {
                            for (int i = 1; i <= numRow; i++) {
                                canvasElements.drawLine(0, i * cellWidth, width, i * cellWidth, gridPaint);
                            }
                        }

                        canvasWorkspaceElements.invalidate();
                    }
                });
            }
        }
    }

    /**
     * Stores the grid type in the page map and redraws the background when that page is on screen.
     * Unlike setPageBackground, it is not synchronized.
     */
    public void setPageGridType(String pageKey, Double gridType, MeetingUser user, String date) {
        if (data != null) {
            LinkedTreeMap pages = (LinkedTreeMap) data.get("Pages");
            if (pages != null && pages.containsKey(pageKey)) {
                ((LinkedTreeMap) pages.get(pageKey)).put("GridType", gridType);
            }
            if (selectedPageKey != null && selectedPageKey.equalsIgnoreCase(pageKey)) {
                updateGridBackground(pageKey);
            }
        }
    }

    /**
     * Sets the view to the element's own size, then maps the rectangle from (0,0) to (w,h) through
     * the element's matrix to get its bounds on the page, which are stored with setRect. The
     * transform is shown through a zero-duration MatrixTransform whose fill keeps it applied
     * afterwards. clearAnimation runs first so that older transforms do not stack.
     */
    private void manipulateViewElement(ElementLayout viewElement, String sizeElement, ManipulationData manipulationData) {
        String[] sizeElementStrings = sizeElement.split(",");
        int widthElement = (int) Double.parseDouble(sizeElementStrings[0]);
        int heightElement = (int) Double.parseDouble(sizeElementStrings[1]);

        viewElement.getLayoutParams().width = widthElement;
        viewElement.getLayoutParams().height = heightElement;

        RectF rectElement = new RectF();
        rectElement.right = widthElement;
        rectElement.bottom = heightElement;

        LogUtil.d(TAG, "RECT BEFORE TRANSFORM: " + rectElement.toShortString());
        Matrix matrix = viewElement.getElementMatrix(manipulationData);
        matrix.mapRect(rectElement);
        LogUtil.d(TAG, "RECT AFTER TRANSFORM: " + rectElement.toShortString());

        viewElement.setRect(rectElement);
        viewElement.setStartSizeX(widthElement);
        viewElement.setStartSizeY(heightElement);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewElement.clearAnimation();
                MatrixTransform matrixTransform = new MatrixTransform(matrix);
                matrixTransform.setDuration(0);
                matrixTransform.setFillEnabled(true);
                matrixTransform.setFillAfter(true);
                matrixTransform.setFillBefore(true);
                viewElement.setAnimation(matrixTransform);
                matrixTransform.startNow();
            }
        });
    }

    public void addRoleToUsers(String[] userUniqueIds, String role, String date) {
        // Grants write permission only when the current user's id is in the list, compared
        // ignoring case, and the role is Moderator or Writer. Other roles have no effect.
        if (ConnectionManager.getCurrentUserId() != null) {
            for (String uid : userUniqueIds) {
                if (uid.equalsIgnoreCase(ConnectionManager.getCurrentUserId())) {
                    if (role != null && (role.equalsIgnoreCase("Moderator") || role.equalsIgnoreCase("Writer"))) {
                        ConnectionManager.setCanWrite(true);
                    }
                }
            }
        }
    }

    public void removeRoleFromUsers(String[] userUniqueIds, String role, String date) {
        // Removing either role from the current user clears write permission outright; no other
        // role the user may hold is considered.
        if (ConnectionManager.getCurrentUserId() != null) {
            for (String uid : userUniqueIds) {
                if (uid.equalsIgnoreCase(ConnectionManager.getCurrentUserId())) {
                    if (role != null && (role.equalsIgnoreCase("Moderator") || role.equalsIgnoreCase("Writer"))) {
                        ConnectionManager.setCanWrite(false);
                    }
                }
            }
        }
    }

    public void addDocument(String documentName, String Key, MeetingUser user, String date) {
        // Appends a document with no file. Duplicate names are not checked.
        listMeetingDocument.add(new MeetingDocument(documentName, Key, null));
    }

    public void setDocumentFile(String documentName, String Key, String newFileId, MeetingUser user) {
        // Matches by name ignoring case and updates every match; Key is not used.
        for (MeetingDocument meetingDocument : listMeetingDocument) {
            if (meetingDocument.getName().equalsIgnoreCase(documentName)) {
                meetingDocument.setFileId(newFileId);
            }
        }
    }

    public void deleteDocument(String documentName, String Key, MeetingUser user, String date) {
        // Removes only the last document whose name matches, ignoring case.
        MeetingDocument toDelete = null;
        for (MeetingDocument meetingDocument : listMeetingDocument) {
            if (meetingDocument.getName().equalsIgnoreCase(documentName)) {
                toDelete = meetingDocument;
            }
        }

        if (toDelete != null) {
            listMeetingDocument.remove(toDelete);
        }
    }

    public int getWidthPageOriginal() {
        return widthPageOriginal;
    }

    public int getHeightPageOriginal() {
        return heightPageOriginal;
    }

    public void runAction(String pageKey, RunAction action) {
        // Acts only for the page on screen. Strokes are scaled from the action's SourceSize to the
        // page: a 1280x720 source on a 1920x1080 page gives 1.5 on both axes, and widths use the Y
        // factor. ActionType defaults to 1, which clears pixels with the transparent SRC_OUT paint
        // widened to Height * 1.2 + 10, so height 5 becomes 16. Any error is printed and stops the
        // remaining strokes.
        if (pageKey != null && pageKey.equalsIgnoreCase(selectedPageKey)) {
            try {
                JSONObject joAction = new JSONObject(action.getJson());
                int eraserMode = joAction.optInt("ActionType", 1);

                // This local containerSize is the action's source size; the field of the same name
                // is left unchanged.
                String containerSize = joAction.optString("SourceSize");
                String[] sizeElementStrings = containerSize.split(",");

                int widthSourceSize = (int) Double.parseDouble(sizeElementStrings[0]);
                int heightSourceSize = (int) Double.parseDouble(sizeElementStrings[1]);

                float factorScaleX = widthPageOriginal / (float) widthSourceSize;
                float factorScaleY = heightPageOriginal / (float) heightSourceSize;

                JSONArray strokes = joAction.optJSONArray("Strokes");
                if (strokes != null) {
                    for (int i = 0; i < strokes.length(); i++) {
                        JSONObject strokeData = strokes.getJSONObject(i);
                        JSONObject DrawingAttributes = strokeData.getJSONObject("DrawingAttributes");
                        String color = DrawingAttributes.getString("Color");
                        Double Height = DrawingAttributes.getDouble("Height") * factorScaleY;
                        Boolean IsHighlighter = DrawingAttributes.getBoolean("IsHighlighter");

                        JSONArray StylusPoints = strokeData.getJSONArray("StylusPoints");

                        Paint paintStroke = getPaintStroke(color, eraserMode == 1 ? Height * 1.2f + 10 : Height);

                        if (eraserMode == 1) {
                            paintStroke.setColor(Color.TRANSPARENT);
                            paintStroke.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
                        }

                        Path path = new Path();
                        // A single point becomes a filled circle and several points a straight
                        // polyline, as for saved strokes in renderPage.
                        if (StylusPoints.length() == 1) {
                            JSONObject point = StylusPoints.getJSONObject(0);
                            Double X = point.getDouble("X") * factorScaleX;
                            Double Y = point.getDouble("Y") * factorScaleY;
                            paintStroke.setStyle(Paint.Style.FILL);
                            if (IsHighlighter) {
                                canvasHighlight.drawCircle(X.floatValue(), Y.floatValue(), Height.floatValue() / 2, paintStroke);
                            } else {
                                canvas.drawCircle(X.floatValue(), Y.floatValue(), Height.floatValue() / 2, paintStroke);
                            }

                        } else {
                            for (int j = 0; j < StylusPoints.length(); j++) {
                                JSONObject point = StylusPoints.getJSONObject(j);
                                Double X = point.getDouble("X") * factorScaleX;
                                Double Y = point.getDouble("Y") * factorScaleY;

                                if (j == 0) {
                                    path.moveTo(X.floatValue(), Y.floatValue());
                                } else {
                                    path.lineTo(X.floatValue(), Y.floatValue());
                                }
                            }

                            if (IsHighlighter) {
                                canvasHighlight.drawPath(path, paintStroke);
                            } else {
                                canvas.drawPath(path, paintStroke);
                            }
                        }
                    }
                    // The views are refreshed only when the action carried a Strokes array.
                    refreshDrawingCanvas();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void setWebConferenceJoinUrl(String webConferenceJoinUrl) {
        this.webConferenceJoinUrl = webConferenceJoinUrl;
    }

    public String getWebConferenceJoinUrl() {
        return webConferenceJoinUrl;
    }

    public void setWebConferenceActive(boolean webConferenceActive) {
        this.webConferenceActive = webConferenceActive;
    }

    public boolean isWebConferenceActive() {
        return webConferenceActive;
    }

    /**
     * Pencil kinds, each with a minimum width. initialize seeds the stroke bar with PENCIL_PEN's
     * value. ERASE strokes are sent with MODE_ERASE, and PENCIL_HIGHLIGHTER strokes draw on the
     * highlighter layer.
     */
    public enum Pencil {
        PENCIL_PEN(2),
        PENCIL_BRUSH(25),
        PENCIL_HIGHLIGHTER(20),
        ERASE(40);

        private int strokeMinWidth;

        Pencil(int strokeMinWidth) {
            this.strokeMinWidth = strokeMinWidth;
        }

        public int getStrokeMinWidth() {
            return strokeMinWidth;
        }
    }

    /**
     * onTouch handles DRAW, SELECTION and SCREENSHOT_SELECTION, and setSelectedTools turns on zoom
     * only for ZOOM. With any other value, touches on the container return false.
     */
    public enum Tools {
        NONE,
        DRAW,
        SELECTION,
        ZOOM,
        ADD_TEXT,
        SCREENSHOT_SELECTION,
        PAGING
    }
}

package com.norronix.workspace.ui.activities;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.OnClick;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.gson.internal.LinkedTreeMap;
import com.norronix.workspace.R;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.core.EventRender;
import com.norronix.workspace.core.WhiteboardManager;
import com.norronix.workspace.device.EventPen;
import com.norronix.workspace.device.PenManager;
import com.norronix.workspace.ui.adapters.ColorSpinnerAdapter;
import com.norronix.workspace.ui.adapters.PagesAdapter;
import com.norronix.workspace.utils.LogUtil;
import com.norronix.workspace.utils.UtilUi;

import io.antmedia.webrtcandroidframework.apprtc.CallFragment;
import io.chirp.connect.ChirpConnect;
import org.jitsi.meet.sdk.JitsiMeetActivityInterface;

/**
 * Screen for one whiteboard. The active tool lives in whiteboardManager. The select and fullscreen
 * methods keep the floating menu and bottom bars in step with it, and most re-animate only when
 * the tool actually changes.
 */
public class WhiteboardActivity extends BaseActivity implements
        EventPen,
        JitsiMeetActivityInterface,
        PagesAdapter.PagesAdapterListener,
        CallFragment.OnCallEvents {

    @BindView(R.id.containerMain)
    ConstraintLayout containerMain;

    @BindView(R.id.containerWorkspaceElements)
    FrameLayout containerWorkspaceElements;

    @BindView(R.id.containerBottomBarSelection)
    ConstraintLayout containerBottomBarSelection;

    @BindView(R.id.containerBottomBarDraw)
    ConstraintLayout containerBottomBarDraw;

    @BindView(R.id.containerBottomBarFullscreenMode)
    ConstraintLayout containerBottomBarFullscreenMode;

    @BindView(R.id.buttonEditFullscreen)
    View buttonEditFullscreen;

    @BindView(R.id.buttonPageFullscreen)
    View buttonPageFullscreen;

    @BindView(R.id.fabMenu)
    FloatingActionsMenu fabMenu;

    @BindView(R.id.containerPanelPages)
    View containerPanelPages;

    @BindView(R.id.containerPanelShare)
    View containerPanelShare;

    @BindView(R.id.containerPanelOptions)
    View containerPanelOptions;

    @BindView(R.id.containerRightBarUsers)
    View containerRightBarUsers;

    @BindView(R.id.containerRightBarFileManager)
    View containerRightBarFileManager;

    @BindView(R.id.spinnerColorSelected)
    Spinner spinnerColorSelected;

    private EditText editTextForAddTextTool;
    private View layerForScreenshotSelectionTool;

    private WhiteboardManager whiteboardManager;
    ChirpConnect chirpConnect;

    /**
     * Stays null until assigned, and is passed unchanged to renderSelectedPage on every refresh.
     */
    private LinkedTreeMap myNoteItems = null;
    /**
     * Forza il rirendering dei contenuti della pagina selezionata
     */
    private void refreshMyNote() {

        // Posted to the UI thread so refreshMyNote can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                showProgress();

                whiteboardManager.renderSelectedPage(myNoteItems, new EventRender() {
                    @Override
                    public void onComplete() {


                        // new Handler() binds to the looper of the thread running onComplete, so
                        // that thread must have one. The 1000 ms delay keeps the progress
                        // indicator up and postpones refreshCanvas until a second after rendering
                        // reports completion.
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



    private void populateColors() {
        boolean isTablet = getContext().getResources().getBoolean(R.bool.isTablet);
        // The last argument is the inverse of isTablet: true on phones, false on tablets.
        ColorSpinnerAdapter aa = new ColorSpinnerAdapter(this, Configuration.PENCIL_NAME_COLORS, true, isTablet ? false : true);
        spinnerColorSelected.setAdapter(aa);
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

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through onBackPressed, so it cancels an open text or screenshot tool and asks
        // before exiting, the same as Back.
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
            // Taken only when the EditText exists. ADD_TEXT with a null field falls through to the
            // screenshot check and then to the exit path. The view is removed before switching
            // back to SELECTION.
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
            // Same pattern as ADD_TEXT. The selection layer is removed and the tool reset, so one
            // Back press cancels the tool instead of leaving the screen.
            updateTitle();
            containerWorkspaceElements.removeView(layerForScreenshotSelectionTool);
            selectSelection();
            invalidateOptionsMenu();
        }
        else {
            // Chiedo conferma solo quando l'utente è online
            if (!ConnectionManager.isOffline()) {
                // Online, leaving needs confirmation. Offline, it goes home directly.
                askExit();
            } else {
                gotoHomeAndExit();
            }
        }
    }

    @OnClick(R.id.buttonCloseRightBarUsers)
    protected void closeRightBarUsers() {
        UtilUi.slideToRight(containerRightBarUsers);
        // Clickable and focusable are cleared after sliding out so the hidden panel stops taking
        // taps and focus. The other close methods follow the same rule, some with an explicit 400
        // or 450 ms duration.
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

        LogUtil.d("WhiteboardActivity", "Click on fullscreen PAGE mode");
        // Swaps the pair. In page mode the edit button is the one shown, and edit mode shows the
        // page button, so only one of them is visible at a time.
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

        // Set again outside the branch so the tool is PAGING on both paths, even when the bars
        // were not re-animated.
        whiteboardManager.setSelectedTools(WhiteboardManager.Tools.PAGING);

        LogUtil.d("WhiteboardActivity", "whiteboardManager.isElementEdit(): " + whiteboardManager.isElementEdit());
        LogUtil.d("WhiteboardActivity", "whiteboardManager.isElementPaging(): " + whiteboardManager.isElementPaging());
        LogUtil.d("WhiteboardActivity", "Done Button pressed. Current tools: " + whiteboardManager.getSelectedTools());

        // Editing is switched off before paging is closed.
        whiteboardManager.setElementEdit(false);
        pagingElement(false);

    }




    /**
     * EDIT MODE
     */

    @OnClick(R.id.buttonEditFullscreen)
    protected void onFullscreenEditModeClick() {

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

        // Paging is closed only when active, whereas editElement(false) below always runs.
        if (whiteboardManager.isElementPaging()) {
            pagingElement(false);
        }

        showFullscreenButtonPage();
        editElement(false);

    }


    public void showFullscreenContainer(boolean show) {
        containerBottomBarFullscreenMode.setVisibility(show ? View.VISIBLE : View.GONE);
    }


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

        // Unlike selectDraw, this only slides the draw bar down. The selection bar is left where
        // it is.
        runOnUiThread(() -> {
            if (whiteboardManager.getSelectedTools() != WhiteboardManager.Tools.SELECTION) {
                whiteboardManager.setSelectedTools(WhiteboardManager.Tools.SELECTION);

                fabMenu.setVisibility(View.VISIBLE);
                fabMenu.setIconPlus(R.drawable.ic_selection_arrow_white);
                fabMenu.collapse();
                UtilUi.slideToBottom(containerBottomBarDraw);

                containerMain.requestLayout();
            }
        });
    }

    /**
     * This selects the ADD_TEXT tool.
     */
    private void selectAddTextTool() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (whiteboardManager.getSelectedTools() != WhiteboardManager.Tools.ADD_TEXT) {
                    whiteboardManager.setSelectedTools(WhiteboardManager.Tools.ADD_TEXT);

                    // INVISIBLE rather than GONE keeps the menu's space in the layout while the
                    // tool is active. Both bottom bars slide down.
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

    private void hideAllTools() {
        Log.d("WhiteboardActivity", "HIDE ALL THE TOOLS");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Also hides the fullscreen bar. hideAllToolsButFullscreen keeps that one.
                fabMenu.setVisibility(View.INVISIBLE);
                fabMenu.collapse();
                UtilUi.slideToBottom(containerBottomBarSelection);
                UtilUi.slideToBottom(containerBottomBarDraw);
                UtilUi.slideToBottom(containerBottomBarFullscreenMode);
                containerMain.requestLayout();

            }
        });
    }

    private void hideAllToolsButFullscreen() {
        LogUtil.d("WhiteboardActivity", "SHOW FULLSCREEN, HIDE THE OTHERS");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                fabMenu.setVisibility(View.INVISIBLE);
                fabMenu.collapse();
                UtilUi.slideToBottom(containerBottomBarSelection);
                UtilUi.slideToBottom(containerBottomBarDraw);
                // The container may have been set GONE by showFullscreenContainer(false). It must
                // be visible again before sliding up, or the bar would not appear.
                showFullscreenContainer(true);
                UtilUi.slideToTop(containerBottomBarFullscreenMode);

                containerMain.requestLayout();
            }
        });
    }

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
                    // ZOOM also hides the fullscreen bar, unlike DRAW and SELECTION.
                    UtilUi.slideToBottom(containerBottomBarFullscreenMode);
                    containerMain.requestLayout();
                }
            }
        });

    }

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
     * Not posted to the UI thread, unlike the select methods, so callers must already be on it.
     */
    public void requestContainerUpdate() {
        Log.d("WB", "CONTAINER UPDATE");
        containerMain.requestLayout();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("WhiteboardActivity", "ON RESUME");

        // The listener is set on every resume so pen events reach this instance.
        PenManager.getInstance().setEventPenListener(this);
        PenManager.getInstance().listen();

        whiteboardManager.getSelectedElementInfo();

        // Skipped while chirpConnect is unset.
        if (chirpConnect != null) {
            chirpConnect.start(true);
        }

        // Rebuilds the options menu for the current tool state on return.
        invalidateOptionsMenu();

    }


}

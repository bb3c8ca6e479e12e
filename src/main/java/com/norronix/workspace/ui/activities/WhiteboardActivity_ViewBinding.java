/*
 * Connects a WhiteboardActivity to the views of its layout and later disconnects it. The
 * constructor finds each required view by ID under a root view and stores it in the activity's
 * fields. For clickable views it also attaches a debounced listener that calls a no-argument
 * activity method, and keeps its own reference to that view. unbind reverses all of it: it clears
 * the activity's view fields, removes every listener and drops the binder's references, and it
 * succeeds only once per binder. Both steps are marked for the UI thread, so call them there.
 */
package com.norronix.workspace.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.norronix.workspace.R;
import com.norronix.workspace.ui.widgets.CustomZoomLayout;
import com.norronix.workspace.ui.widgets.InterceptTouchFrameLayout;

/**
 * Implements ButterKnife's Unbinder, so the owner can keep the object returned from binding and
 * call unbind when the views are no longer needed. Field assignment and listener wiring all happen
 * in the two-argument constructor.
 */
public class WhiteboardActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields and methods are wired. It is set once in the constructor and nulled by
   * unbind, and a null value is how unbind recognises a second call.
   */
  private WhiteboardActivity target;

  /**
   * Each ...ClickView field holds a view that received a click listener, only so that unbind can
   * detach it again. For views bound by method alone, such as actionSelection or the close
   * buttons, this field is the binder's only reference to the view, because the activity has no
   * matching field.
   */
  private View containerButtonPagesPanelClickView;

  private View buttonPageElementClickView;

  private View buttonCopyElementClickView;

  private View buttonDocumentsFileManagerClickView;

  private View buttonScreenshotsFileManagerClickView;

  private View buttonPlayElementClickView;

  private View buttonEditElementClickView;

  private View buttonStopElementClickView;

  private View buttonPageFullscreenClickView;

  private View buttonEditFullscreenClickView;

  private View actionSelectionClickView;

  private View actionDrawClickView;

  private View actionZoomClickView;

  private View buttonCloseRightBarUsersClickView;

  private View buttonCloseRightBarFileManagerClickView;

  private View buttonClosePanelPagesClickView;

  private View buttonClosePanelShareClickView;

  private View buttonClosePanelOptionsClickView;

  private View panelOptionChangeBackgroundLayoutClickView;

  private View panelOptionScreenshotPrintLayoutClickView;

  private View panelOptionExportLayoutClickView;

  private View panelOptionScreenshotSelectionLayoutClickView;

  private View panelOptionScreenshotWholePageLayoutClickView;

  private View panelShareLinkLayoutClickView;

  private View panelShareQrLayoutClickView;

  private View panelShareUltrasoundLayoutClickView;

  private View buttonAddRightBarFileManagerClickView;

  private View buttonChooseFileFileManagerClickView;

  private View buttonChooseImageFileManagerClickView;

  private View buttonTakePhotoFileManagerClickView;

  private View buttonTakeVideoFileManagerClickView;

  private View buttonMoveBackClickView;

  private View buttonMoveFrontClickView;

  private View buttonDeleteElementClickView;

  private View buttonNewPagePanelPagesClickView;

  private View buttonCopyPagePanelPagesClickView;

  private View buttonDeletePagePanelPagesClickView;

  /**
   * Convenience entry point for an activity: it binds against the whole window rather than a given
   * subtree.
   */
  @UiThread
  public WhiteboardActivity_ViewBinding(WhiteboardActivity target) {
    // The decor view is the root of the window, so every ID below is searched across the full view
    // tree. The content view must already be set, or the first required lookup finds nothing and
    // throws.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Looks up all views, casts them and attaches listeners, in order. If any lookup or cast throws,
   * construction stops at that point. Fields and listeners set before the failure stay set, and no
   * binder object is returned to unbind them.
   */
  @UiThread
  public WhiteboardActivity_ViewBinding(final WhiteboardActivity target, View source) {
    // Stored first so the anonymous listeners and unbind share the same target. The parameter is
    // final because each listener class captures it.
    this.target = target;

    // One scratch variable is reused for every view that needs both a field assignment and a
    // listener. It is reassigned before each use.
    View view;
    // findRequiredViewAsType throws IllegalStateException if the ID is missing under source, and
    // the quoted description is inserted into that message. It also checks the view against the
    // given class, so a layout that declares a different widget type fails here rather than at
    // first use.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.containerMain = Utils.findRequiredViewAsType(source, R.id.containerMain, "field 'containerMain'", ConstraintLayout.class);
    target.fabMenu = Utils.findRequiredViewAsType(source, R.id.fabMenu, "field 'fabMenu'", FloatingActionsMenu.class);
    // The untyped form returns a plain View, so these container fields accept whatever widget the
    // layout uses for these IDs.
    target.containerRightBarUsers = Utils.findRequiredView(source, R.id.containerRightBarUsers, "field 'containerRightBarUsers'");
    target.containerRightBarFileManager = Utils.findRequiredView(source, R.id.containerRightBarFileManager, "field 'containerRightBarFileManager'");
    target.containerPanelShare = Utils.findRequiredView(source, R.id.containerPanelShare, "field 'containerPanelShare'");
    target.containerPanelPages = Utils.findRequiredView(source, R.id.containerPanelPages, "field 'containerPanelPages'");
    target.containerPanelOptions = Utils.findRequiredView(source, R.id.containerPanelOptions, "field 'containerPanelOptions'");
    // The description names both the field and the handler, because this view feeds both. A
    // missing ID produces an error that names each of them.
    view = Utils.findRequiredView(source, R.id.containerButtonPagesPanel, "field 'containerButtonPagesPanel' and method 'openPagesPanel'");
    // The same view instance goes to the activity field and to the binder's click-view field. Both
    // therefore refer to one object, and unbind clears both.
    target.containerButtonPagesPanel = view;
    containerButtonPagesPanelClickView = view;
    // ButterKnife's DebouncingOnClickListener ignores a click while an earlier click is still
    // being handled. Its guard flag is shared by all instances, so two bound buttons tapped in the
    // same frame produce only one handler call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Runs on the main thread through the normal click dispatch and passes no view argument,
        // so the handler cannot tell which view was tapped.
        target.openPagesPanel();
      }
    });
    target.containerBottomBarDraw = Utils.findRequiredViewAsType(source, R.id.containerBottomBarDraw, "field 'containerBottomBarDraw'", ConstraintLayout.class);
    target.containerBottomBarSelection = Utils.findRequiredViewAsType(source, R.id.containerBottomBarSelection, "field 'containerBottomBarSelection'", ConstraintLayout.class);
    target.containerBottomBarFullscreenMode = Utils.findRequiredViewAsType(source, R.id.containerBottomBarFullscreenMode, "field 'containerBottomBarFullscreenMode'", ConstraintLayout.class);
    target.webConferenceWrapper = Utils.findRequiredViewAsType(source, R.id.webConferenceWrapper, "field 'webConferenceWrapper'", InterceptTouchFrameLayout.class);
    target.spinnerColorSelected = Utils.findRequiredViewAsType(source, R.id.spinnerColorSelected, "field 'spinnerColorSelected'", Spinner.class);
    target.containerWorkspace = Utils.findRequiredViewAsType(source, R.id.containerWorkspace, "field 'containerWorkspace'", FrameLayout.class);
    target.containerWorkspaceElements = Utils.findRequiredViewAsType(source, R.id.containerWorkspaceElements, "field 'containerWorkspaceElements'", FrameLayout.class);
    target.canvasWorkspaceElements = Utils.findRequiredViewAsType(source, R.id.canvasWorkspaceElements, "field 'canvasWorkspaceElements'", ImageView.class);
    target.canvasWorkspaceHighlight = Utils.findRequiredViewAsType(source, R.id.canvasWorkspaceHighlight, "field 'canvasWorkspaceHighlight'", ImageView.class);
    target.canvasWorkspace = Utils.findRequiredViewAsType(source, R.id.canvasWorkspace, "field 'canvasWorkspace'", ImageView.class);
    // The resource ID is written seekbarStroke while the field is seekBarStroke. A search for one
    // spelling in the layout or the activity will not find the other.
    target.seekBarStroke = Utils.findRequiredViewAsType(source, R.id.seekbarStroke, "field 'seekBarStroke'", SeekBar.class);
    // Finding and casting are separate steps here. The untyped view is kept for the listener and
    // unbind, while the field receives the typed ImageView.
    view = Utils.findRequiredView(source, R.id.buttonPageElement, "field 'buttonPageElement' and method 'pagingElement'");
    // castView throws IllegalStateException if the found view is not an ImageView. The ID is
    // passed so the message can name the resource.
    target.buttonPageElement = Utils.castView(view, R.id.buttonPageElement, "field 'buttonPageElement'", ImageView.class);
    buttonPageElementClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pagingElement();
      }
    });
    // Same find-cast-listen pattern as buttonPageElement, with copyElement as the handler.
    view = Utils.findRequiredView(source, R.id.buttonCopyElement, "field 'buttonCopyElement' and method 'copyElement'");
    target.buttonCopyElement = Utils.castView(view, R.id.buttonCopyElement, "field 'buttonCopyElement'", ImageView.class);
    buttonCopyElementClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.copyElement();
      }
    });
    // flash is bound as a plain View with no listener, so only the activity uses it.
    target.flash = Utils.findRequiredView(source, R.id.flash, "field 'flash'");
    // The field zoomlayout is filled from the ID scrollViewContainer. In the layout, the view to
    // edit is the one with that ID, not one named after the field.
    target.zoomlayout = Utils.findRequiredViewAsType(source, R.id.scrollViewContainer, "field 'zoomlayout'", CustomZoomLayout.class);
    // The recycler views are bound only by type. Adapters and layout managers are not set here.
    target.recyclerFileManager = Utils.findRequiredViewAsType(source, R.id.recyclerFileManager, "field 'recyclerFileManager'", RecyclerView.class);
    target.recyclerUsers = Utils.findRequiredViewAsType(source, R.id.recyclerUsers, "field 'recyclerUsers'", RecyclerView.class);
    target.recyclerPages = Utils.findRequiredViewAsType(source, R.id.recyclerPages, "field 'recyclerPages'", RecyclerView.class);
    // Bound as a TextView and made clickable. selectDocumentsFileManager and
    // selectScreenshotsFileManager form a pair of tabs in the file manager panel.
    view = Utils.findRequiredView(source, R.id.buttonDocumentsFileManager, "field 'buttonDocumentsFileManager' and method 'selectDocumentsFileManager'");
    target.buttonDocumentsFileManager = Utils.castView(view, R.id.buttonDocumentsFileManager, "field 'buttonDocumentsFileManager'", TextView.class);
    buttonDocumentsFileManagerClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectDocumentsFileManager();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonScreenshotsFileManager, "field 'buttonScreenshotsFileManager' and method 'selectScreenshotsFileManager'");
    target.buttonScreenshotsFileManager = Utils.castView(view, R.id.buttonScreenshotsFileManager, "field 'buttonScreenshotsFileManager'", TextView.class);
    buttonScreenshotsFileManagerClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectScreenshotsFileManager();
      }
    });
    // menuFileManager is a plain View field. It is later shown or hidden by the activity's
    // toogleMenuFileManager handler, which is bound further down.
    target.menuFileManager = Utils.findRequiredView(source, R.id.menuFileManager, "field 'menuFileManager'");
    // The field type is plain View, so there is no cast step. Any widget in the layout is accepted
    // for this ID.
    view = Utils.findRequiredView(source, R.id.buttonPlayElement, "field 'buttonPlayElement' and method 'playElement'");
    target.buttonPlayElement = view;
    buttonPlayElementClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.playElement();
      }
    });
    // Edit shares the element controls with play and stop. Each handler is a separate method on
    // the activity, and the binder adds no logic between them.
    view = Utils.findRequiredView(source, R.id.buttonEditElement, "field 'buttonEditElement' and method 'editElement'");
    target.buttonEditElement = view;
    buttonEditElementClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.editElement();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonStopElement, "field 'buttonStopElement' and method 'stopElement'");
    target.buttonStopElement = view;
    buttonStopElementClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.stopElement();
      }
    });
    // Both fullscreen toggles are stored as activity fields so the activity can change them, not
    // just receive their clicks.
    view = Utils.findRequiredView(source, R.id.buttonPageFullscreen, "field 'buttonPageFullscreen' and method 'onFullscreenPageModeClick'");
    target.buttonPageFullscreen = view;
    buttonPageFullscreenClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFullscreenPageModeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonEditFullscreen, "field 'buttonEditFullscreen' and method 'onFullscreenEditModeClick'");
    target.buttonEditFullscreen = view;
    buttonEditFullscreenClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFullscreenEditModeClick();
      }
    });
    // The description names only a method. The activity gets no field for this view, and the
    // binder's actionSelectionClickView keeps it for unbinding.
    view = Utils.findRequiredView(source, R.id.actionSelection, "method 'actionSelection'");
    actionSelectionClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionSelection();
      }
    });
    // Draw, selection and zoom are three separate handlers. Any choice between modes happens
    // inside the activity, not in this binding.
    view = Utils.findRequiredView(source, R.id.actionDraw, "method 'actionDraw'");
    actionDrawClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionDraw();
      }
    });
    view = Utils.findRequiredView(source, R.id.actionZoom, "method 'actionZoom'");
    actionZoomClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionZoom();
      }
    });
    // The close buttons for the right bars and panels follow. Each is bound by method alone, so
    // the activity can reach these buttons only through findViewById.
    view = Utils.findRequiredView(source, R.id.buttonCloseRightBarUsers, "method 'closeRightBarUsers'");
    buttonCloseRightBarUsersClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeRightBarUsers();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonCloseRightBarFileManager, "method 'closeRightBarFileManager'");
    buttonCloseRightBarFileManagerClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeRightBarFileManager();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonClosePanelPages, "method 'closePanelPages'");
    buttonClosePanelPagesClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closePanelPages();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonClosePanelShare, "method 'closePanelShare'");
    buttonClosePanelShareClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closePanelShare();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonClosePanelOptions, "method 'closePanelOptions'");
    buttonClosePanelOptionsClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closePanelOptions();
      }
    });
    // The panel option IDs use underscore names from the layout resources. The quoted string names
    // the activity handler they call.
    view = Utils.findRequiredView(source, R.id.panel_option_change_background_layout, "method 'changeBackground'");
    panelOptionChangeBackgroundLayoutClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeBackground();
      }
    });
    // The print option and the export option call two different methods, printPdf and exportPdf.
    view = Utils.findRequiredView(source, R.id.panel_option_screenshot_print_layout, "method 'printPdf'");
    panelOptionScreenshotPrintLayoutClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.printPdf();
      }
    });
    view = Utils.findRequiredView(source, R.id.panel_option_export_layout, "method 'exportPdf'");
    panelOptionExportLayoutClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.exportPdf();
      }
    });
    // The two screenshot options call separate handlers, one for a selection and one for the whole
    // canvas.
    view = Utils.findRequiredView(source, R.id.panel_option_screenshot_selection_layout, "method 'screenshotSelection'");
    panelOptionScreenshotSelectionLayoutClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.screenshotSelection();
      }
    });
    view = Utils.findRequiredView(source, R.id.panel_option_screenshot_whole_page_layout, "method 'screenshotCanvas'");
    panelOptionScreenshotWholePageLayoutClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.screenshotCanvas();
      }
    });
    // The share panel options follow: link, QR code and ultrasonic pairing. Each calls one
    // activity method with no arguments.
    view = Utils.findRequiredView(source, R.id.panel_share_link_layout, "method 'shareLink'");
    panelShareLinkLayoutClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shareLink();
      }
    });
    view = Utils.findRequiredView(source, R.id.panel_share_qr_layout, "method 'showQRCode'");
    panelShareQrLayoutClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showQRCode();
      }
    });
    view = Utils.findRequiredView(source, R.id.panel_share_ultrasound_layout, "method 'connectWithUltrasonicPairing'");
    panelShareUltrasoundLayoutClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.connectWithUltrasonicPairing();
      }
    });
    // The add button calls toogleMenuFileManager; the name is kept here exactly as the activity
    // declares it. A rename on either side must change this call too.
    view = Utils.findRequiredView(source, R.id.buttonAddRightBarFileManager, "method 'toogleMenuFileManager'");
    buttonAddRightBarFileManagerClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toogleMenuFileManager();
      }
    });
    // These handler names match their button IDs exactly. Renaming an ID in the layout means
    // changing both the R.id reference and the called method here.
    view = Utils.findRequiredView(source, R.id.buttonChooseFileFileManager, "method 'buttonChooseFileFileManager'");
    buttonChooseFileFileManagerClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonChooseFileFileManager();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonChooseImageFileManager, "method 'buttonChooseImageFileManager'");
    buttonChooseImageFileManagerClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonChooseImageFileManager();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonTakePhotoFileManager, "method 'buttonTakePhotoFileManager'");
    buttonTakePhotoFileManagerClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonTakePhotoFileManager();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonTakeVideoFileManager, "method 'buttonTakeVideoFileManager'");
    buttonTakeVideoFileManagerClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonTakeVideoFileManager();
      }
    });
    // Move back, move front and delete act on the current element. The binding only forwards the
    // click; the activity decides which element is current.
    view = Utils.findRequiredView(source, R.id.buttonMoveBack, "method 'moveBack'");
    buttonMoveBackClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.moveBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonMoveFront, "method 'moveFront'");
    buttonMoveFrontClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.moveFront();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonDeleteElement, "method 'deleteElement'");
    buttonDeleteElementClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deleteElement();
      }
    });
    // The page panel has three buttons. They call addNewLocalPage, cloneLocalPage and
    // deleteLocalPage, even though the IDs say New, Copy and Delete.
    view = Utils.findRequiredView(source, R.id.buttonNewPagePanelPages, "method 'addNewLocalPage'");
    buttonNewPagePanelPagesClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addNewLocalPage();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonCopyPagePanelPages, "method 'cloneLocalPage'");
    buttonCopyPagePanelPagesClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cloneLocalPage();
      }
    });
    // This is the last binding. Every view found above is either stored in an activity field, held
    // in a ClickView field, or both, and unbind clears each of them.
    view = Utils.findRequiredView(source, R.id.buttonDeletePagePanelPages, "method 'deleteLocalPage'");
    buttonDeletePagePanelPagesClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deleteLocalPage();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A local copy keeps the target usable after the field is cleared on the next line.
    WhiteboardActivity target = this.target;
    // A second call, or a call on a binder whose target was never set, fails here before anything
    // is changed. Callers must call unbind only once per binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The field is cleared before the rest of the work, so a later call is rejected even if
    // something below throws.
    this.target = null;

    // These are exactly the activity fields assigned in the constructor. Views bound by method
    // alone have no field to clear. A new field added to the constructor needs a matching line
    // here, or the activity keeps holding the old view.
    target.toolbar = null;
    target.containerMain = null;
    target.fabMenu = null;
    target.containerRightBarUsers = null;
    target.containerRightBarFileManager = null;
    target.containerPanelShare = null;
    target.containerPanelPages = null;
    target.containerPanelOptions = null;
    target.containerButtonPagesPanel = null;
    target.containerBottomBarDraw = null;
    target.containerBottomBarSelection = null;
    target.containerBottomBarFullscreenMode = null;
    target.webConferenceWrapper = null;
    target.spinnerColorSelected = null;
    target.containerWorkspace = null;
    target.containerWorkspaceElements = null;
    target.canvasWorkspaceElements = null;
    target.canvasWorkspaceHighlight = null;
    target.canvasWorkspace = null;
    target.seekBarStroke = null;
    target.buttonPageElement = null;
    target.buttonCopyElement = null;
    target.flash = null;
    target.zoomlayout = null;
    target.recyclerFileManager = null;
    target.recyclerUsers = null;
    target.recyclerPages = null;
    target.buttonDocumentsFileManager = null;
    target.buttonScreenshotsFileManager = null;
    target.menuFileManager = null;
    target.buttonPlayElement = null;
    target.buttonEditElement = null;
    target.buttonStopElement = null;
    target.buttonPageFullscreen = null;
    target.buttonEditFullscreen = null;

    // Each listener holds the captured activity. Setting it to null stops clicks after unbind from
    // calling activity methods, and removes the path from these views back to the activity.
    containerButtonPagesPanelClickView.setOnClickListener(null);
    containerButtonPagesPanelClickView = null;
    buttonPageElementClickView.setOnClickListener(null);
    buttonPageElementClickView = null;
    buttonCopyElementClickView.setOnClickListener(null);
    buttonCopyElementClickView = null;
    buttonDocumentsFileManagerClickView.setOnClickListener(null);
    buttonDocumentsFileManagerClickView = null;
    buttonScreenshotsFileManagerClickView.setOnClickListener(null);
    buttonScreenshotsFileManagerClickView = null;
    buttonPlayElementClickView.setOnClickListener(null);
    buttonPlayElementClickView = null;
    buttonEditElementClickView.setOnClickListener(null);
    buttonEditElementClickView = null;
    buttonStopElementClickView.setOnClickListener(null);
    buttonStopElementClickView = null;
    buttonPageFullscreenClickView.setOnClickListener(null);
    buttonPageFullscreenClickView = null;
    buttonEditFullscreenClickView.setOnClickListener(null);
    buttonEditFullscreenClickView = null;
    actionSelectionClickView.setOnClickListener(null);
    actionSelectionClickView = null;
    actionDrawClickView.setOnClickListener(null);
    actionDrawClickView = null;
    actionZoomClickView.setOnClickListener(null);
    actionZoomClickView = null;
    buttonCloseRightBarUsersClickView.setOnClickListener(null);
    buttonCloseRightBarUsersClickView = null;
    buttonCloseRightBarFileManagerClickView.setOnClickListener(null);
    buttonCloseRightBarFileManagerClickView = null;
    buttonClosePanelPagesClickView.setOnClickListener(null);
    buttonClosePanelPagesClickView = null;
    buttonClosePanelShareClickView.setOnClickListener(null);
    buttonClosePanelShareClickView = null;
    buttonClosePanelOptionsClickView.setOnClickListener(null);
    buttonClosePanelOptionsClickView = null;
    panelOptionChangeBackgroundLayoutClickView.setOnClickListener(null);
    panelOptionChangeBackgroundLayoutClickView = null;
    panelOptionScreenshotPrintLayoutClickView.setOnClickListener(null);
    panelOptionScreenshotPrintLayoutClickView = null;
    panelOptionExportLayoutClickView.setOnClickListener(null);
    panelOptionExportLayoutClickView = null;
    panelOptionScreenshotSelectionLayoutClickView.setOnClickListener(null);
    panelOptionScreenshotSelectionLayoutClickView = null;
    panelOptionScreenshotWholePageLayoutClickView.setOnClickListener(null);
    panelOptionScreenshotWholePageLayoutClickView = null;
    panelShareLinkLayoutClickView.setOnClickListener(null);
    panelShareLinkLayoutClickView = null;
    panelShareQrLayoutClickView.setOnClickListener(null);
    panelShareQrLayoutClickView = null;
    panelShareUltrasoundLayoutClickView.setOnClickListener(null);
    panelShareUltrasoundLayoutClickView = null;
    // The file manager listeners are removed in the same order they were attached. Any order would
    // work, because each pair of lines only affects its own view.
    buttonAddRightBarFileManagerClickView.setOnClickListener(null);
    buttonAddRightBarFileManagerClickView = null;
    buttonChooseFileFileManagerClickView.setOnClickListener(null);
    buttonChooseFileFileManagerClickView = null;
    buttonChooseImageFileManagerClickView.setOnClickListener(null);
    buttonChooseImageFileManagerClickView = null;
    buttonTakePhotoFileManagerClickView.setOnClickListener(null);
    buttonTakePhotoFileManagerClickView = null;
    buttonTakeVideoFileManagerClickView.setOnClickListener(null);
    buttonTakeVideoFileManagerClickView = null;
    buttonMoveBackClickView.setOnClickListener(null);
    buttonMoveBackClickView = null;
    buttonMoveFrontClickView.setOnClickListener(null);
    buttonMoveFrontClickView = null;
    buttonDeleteElementClickView.setOnClickListener(null);
    buttonDeleteElementClickView = null;
    buttonNewPagePanelPagesClickView.setOnClickListener(null);
    buttonNewPagePanelPagesClickView = null;
    buttonCopyPagePanelPagesClickView.setOnClickListener(null);
    buttonCopyPagePanelPagesClickView = null;
    // The page panel buttons are released last. Nulling each field after removing its listener
    // leaves the binder holding no views.
    buttonDeletePagePanelPagesClickView.setOnClickListener(null);
    buttonDeletePagePanelPagesClickView = null;
  }
}

package com.norronix.workspace.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.norronix.workspace.R;
import com.norronix.workspace.core.FileServiceManager;
import com.norronix.workspace.core.OnFileServiceEvent;
import com.norronix.workspace.core.SessionManager;
import com.norronix.workspace.core.WhiteboardManager;
import com.norronix.workspace.device.EventPen;
import com.norronix.workspace.model.ElementInfo;
import com.norronix.workspace.network.CommunicationsCenter;
import com.norronix.workspace.network.EventResult;
import com.norronix.workspace.ui.adapters.PagesAdapter;
import com.norronix.workspace.ui.dialog.DialogEditText;
import com.norronix.workspace.ui.dialog.PlayerDialogFragment;
import com.norronix.workspace.ui.factory.elements.ElementLayout;
import com.norronix.workspace.ui.factory.elements.ElementType;
import com.norronix.workspace.ui.widgets.OnSwipeTouchListener;
import com.norronix.workspace.utils.FileUtil;
import com.norronix.workspace.utils.LogUtil;
import com.norronix.workspace.utils.UtilUi;

import io.antmedia.webrtcandroidframework.apprtc.CallFragment;

import java.io.File;
import java.util.UUID;
import org.jitsi.meet.sdk.JitsiMeetActivityInterface;
import pl.aprilapps.easyphotopicker.EasyImage;

@SuppressWarnings("WeakerAccess")
public class WhiteboardActivity extends BaseActivity implements EventPen, JitsiMeetActivityInterface, PagesAdapter.PagesAdapterListener, CallFragment.OnCallEvents {

    // region UI

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.fabMenu)
    FloatingActionsMenu fabMenu;
    @BindView(R.id.canvasWorkspace)
    ImageView canvasWorkspace;
    @BindView(R.id.canvasWorkspaceHighlight)
    ImageView canvasWorkspaceHighlight;
    @BindView(R.id.containerWorkspace)
    FrameLayout containerWorkspace;
    @BindView(R.id.containerBottomBarSelection)
    ConstraintLayout containerBottomBarSelection;
    @BindView(R.id.menuFileManager)
    View menuFileManager;
    @BindView(R.id.buttonPlayElement)
    View buttonPlayElement;
    @BindView(R.id.buttonStopElement)
    View buttonStopElement;

    // endregion

    // region COVER

    private WhiteboardManager whiteboardManager;

    // endregion

    @OnClick(R.id.buttonToogleMenuFileManager)
    protected void toogleMenuFileManager() {
        // Toggles between visible and gone. Any other state, such as invisible, becomes visible.
        menuFileManager.setVisibility(menuFileManager.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    protected void openMenuFileManager() {
        menuFileManager.setVisibility(View.VISIBLE);
    }

    // region FILES

    @OnClick(R.id.buttonChooseFileFileManager)
    protected void buttonChooseFileFileManager() {
        // Each file-manager action first toggles the menu. It is open when these buttons are
        // tapped, so this closes it.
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

        // Both camera and write-storage permission are required. If either is missing, both are
        // requested, with a separate request code for the direct and non-direct paths.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The direct flag is stored before the camera opens because the EasyImage result
            // arrives later, in a separate callback.
            SessionManager.getInstance().setDirect(direct);
            EasyImage.openCamera(this, 7459);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, direct ? 105 : 103);
        }

    }

    /**
     * SHOOT A VIDEO FROM THE CAMERA WITH THE SYSTEM VIDEO CAPTURE INTENT
     */
    private void takeVideo(boolean direct) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // If no app can handle video capture, the call does nothing and gives no feedback.
            if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                // For video the direct flag is carried in the request code instead of the session.
                startActivityForResult(takeVideoIntent, direct ? 206 : 204);
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, direct ? 106 : 104);
        }

    }

    // endregion

    // region ACTION BUTTONS SELECTED ELEMENT

    @OnClick(R.id.buttonCopyElement)
    protected void copyElement() {
        // Copy only runs with a selected element, and that element's info is used without a null
        // check.
        if (whiteboardManager.getSelectedElementKey() != null) {
            showProgress();
            ElementInfo ei = whiteboardManager.getSelectedElementInfo();
            FileServiceManager fileServiceManager = new FileServiceManager();
            fileServiceManager.download(getContext(), ei.getFileId(), new OnFileServiceEvent() {
                @Override
                public void onError(String message) {
                    // On a download failure only the progress indicator is cleared, and no element
                    // is created.
                    hideProgress();
                }

                @Override
                public void onComplete(String fileId) {
                    FileServiceManager fileServiceManager = new FileServiceManager();
                    // The source file is downloaded into getFilesDir() under its file id, then
                    // uploaded again, so the copy gets a file id of its own.
                    fileServiceManager.upload(getContext(), new File(getFilesDir(), fileId), new OnFileServiceEvent() {
                        @Override
                        public void onError(String message) {
                            // On an upload failure, likewise, no element is created.
                            hideProgress();
                        }

                        @Override
                        public void onComplete(String fileId) {

                            hideProgress();

                            ElementInfo elementInfo = new ElementInfo();
                            // A fresh random key keeps the copy from colliding with the element it
                            // was cloned from.
                            elementInfo.setKey(UUID.randomUUID().toString());
                            elementInfo.setState(ei.getState());
                            elementInfo.setContainerSize(ei.getContainerSize());
                            elementInfo.setSize(ei.getSize());
                            elementInfo.setFileId(fileId);
                            // The copy's PDF file id is the same id as its main file: the freshly
                            // uploaded copy, not the source element's file.
                            elementInfo.setPdfFileId(fileId);
                            elementInfo.setManipulationData(ei.getManipulationData());
                            elementInfo.setName(ei.getName());
                            // The copy gets both its current index and its z-index set to one
                            // above the highest z-index on the board, so it lands on top of every
                            // existing element. For example, a highest index of 4 gives the copy
                            // 5.
                            elementInfo.setCurrentIndex(whiteboardManager.getMaxZIndex() + 1);
                            elementInfo.setZIndex(whiteboardManager.getMaxZIndex() + 1);

                            addElementToWorkSpace(elementInfo, elementInfo.getFileId(), () -> {

                                // The copy is only selected and brought to front if the manager
                                // has it registered under its new key when the callback runs.
                                // moveFront() then acts only if the manager also reports a
                                // selected element key.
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
        // A user tap always propagates the edit to other clients.
        editElement(true);
    }

    public void editElement(boolean updateOtherClients) {
        LogUtil.d("WhiteboardActivity", "editElement() - STARTING EDIT ELEMENT - NEED TO UPDATE OTHER CLIENTS: " + updateOtherClients);

        if (ElementLayout.getSelectedElementLayout() != null) {
            final ElementLayout startingElement = ElementLayout.getSelectedElementLayout();
            LogUtil.d("WhiteboardActivity", "editElement() - startingElement: " + startingElement + " of TYPE: " + startingElement.getElementType().name());

            if (startingElement.getElementType() == ElementType.TEXT) {
                final View v = startingElement.getChildAt(0);
                if (v != null && v instanceof TextView) {
                    final TextView textView = (TextView) v;
                    // Text elements skip editSelection() entirely. They are always pushed to the
                    // server through invokeSetPageElementFiles, whatever updateOtherClients says.
                    new DialogEditText().show(this, textView.getText().toString(), text -> {
                        // A random file name means every edit uploads a new file rather than
                        // overwriting an earlier one.
                        final String fileName = String.format("text-%s.txt", UUID.randomUUID());
                        File file = FileUtil.createTextFile(getContext(), fileName, text);
                        // If the text file could not be created, the edit is silently dropped.
                        if (file != null) {
                            FileServiceManager fileServiceManager = new FileServiceManager();
                            fileServiceManager.upload(getContext(), file, new OnFileServiceEvent() {
                                @Override
                                public void onError(String message) {
                                    // Falls back to the generic upload message when the service
                                    // gives no message.
                                    String error = !TextUtils.isEmpty(message) ? message : getString(R.string.error_upload);
                                    Snackbar.make(toolbar, error, Snackbar.LENGTH_LONG).show();
                                }

                                @Override
                                public void onComplete(String fileId) {
                                    ElementInfo elementInfo = startingElement.getElementInfo();
                                    if (elementInfo != null) {
                                        // The new upload replaces both the file id and the PDF
                                        // file id of the element.
                                        CommunicationsCenter.getInstance().invokeSetPageElementFiles(whiteboardManager.getSelectedPageKey(),
                                                elementInfo.getKey(), fileId, fileId, null, new EventResult() {

                                                    @Override
                                                    public void onComplete(boolean result) {
                                                        if (result) {
                                                            // The label and local state change only after the
                                                            // server accepts the update. They are posted to the
                                                            // UI thread because this callback is not assumed to
                                                            // run on it.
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
                // This early return also skips invalidateOptionsMenu() at the end of the method
                // for text elements.
                return;
            } else {

                LogUtil.d("WhiteboardActivity", "editElement() - editSelection START WITH UPDATE OTHER CLIENTS: " + updateOtherClients +
                        " ----------------------------------------");
                boolean editSelection = whiteboardManager.editSelection(updateOtherClients);
                LogUtil.d("WhiteboardActivity", "editElement() - editSelection STOP ----------------------------------------");

                LogUtil.d("WhiteboardActivity", "editElement() - editSelection returned: " + editSelection);

                // The UI only changes when editSelection() returns true. isElementEdit() then
                // tells whether edit mode was entered or left.
                if (editSelection) {
                    LogUtil.d("WhiteboardActivity", "editElement() - whiteboardManager.isElementEdit(): " + whiteboardManager.isElementEdit());
                    if (whiteboardManager.isElementEdit()) {
                        LogUtil.d("WhiteboardActivity", "editElement() - EDIT: TRUE");
                        LogUtil.d("WhiteboardActivity", "editElement() - Hide the canvasWorkspace and canvasWorkspaceHighlight, select DRAW and hide the fab");

                        // While editing, the workspace canvases and the fab are hidden and the
                        // draw tool is selected. Leaving edit mode restores them and switches back
                        // to selection.
                        canvasWorkspace.setVisibility(View.INVISIBLE);
                        canvasWorkspaceHighlight.setVisibility(View.INVISIBLE);

                        selectDraw();

                        fabMenu.setVisibility(View.INVISIBLE);
                        // Fullscreen PDFs get the page button, and windowed PDFs leave the
                        // fullscreen container.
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
        if (whiteboardManager.getSelectedElementKey() != null) {
            ElementLayout startingElement = ElementLayout.getSelectedElementLayout();
            if (startingElement != null) {
                // Only an MP4 already in fullscreen plays inline through its PlayerView. Every
                // other case, including non-video elements, opens the player dialog.
                if (startingElement.getElementState() != null && startingElement.getElementState().getInFullscreen() && startingElement.getElementType() == ElementType.MP4) {
                    RelativeLayout videoCVontainer = (RelativeLayout) startingElement.getElementLayout();
                    PlayerView playerView = (PlayerView) videoCVontainer.getChildAt(0);
                    // If no player is attached, nothing happens and the play/stop buttons stay as
                    // they were.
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
        if (whiteboardManager.getSelectedElementKey() != null) {
            ElementLayout startingElement = ElementLayout.getSelectedElementLayout();
            if (startingElement != null && startingElement.getElementType() == ElementType.MP4) {
                RelativeLayout videoCVontainer = (RelativeLayout) startingElement.getElementLayout();
                PlayerView playerView = (PlayerView) videoCVontainer.getChildAt(0);
                if (playerView != null) {
                    playerView.getPlayer().setPlayWhenReady(false);
                    buttonPlayElement.setVisibility(View.VISIBLE);
                    buttonStopElement.setVisibility(View.GONE);
                }
                // The stopped element is brought back to the front.
                moveFront();
            }
        }
    }

    private void renderUiWhenPaging(ElementLayout elementLayout, boolean isPaging) {

        if (elementLayout == null) {
            LogUtil.d("WhiteboardActivity", "renderUiWhenPaging() - elementLayout was null");
            return;
        }

        boolean isFullscreen = elementLayout.getElementState() != null && elementLayout.getElementState().getInFullscreen();

        if (isPaging) {
            LogUtil.d("WhiteboardActivity", "renderUiWhenPaging() - PAGING: TRUE");


            if (elementLayout.getChildCount() > 0) {
                final View v = elementLayout.getChildAt(0);
                if (v != null) {
                    // The content child is placed at z 1000, and the element's canvas at 1001 just
                    // above it, so the canvas stays ordered over the content while paging.
                    v.setZ(1000);
                    v.invalidate();
                    v.requestLayout();
                    LogUtil.d("WhiteboardActivity", "renderUiWhenPaging() - startingElement first child, which is now put at z: 999.01");
                }

                if (elementLayout.getElementType() == ElementType.IMAGE && v instanceof ImageView) {
                    ImageView imageView = (ImageView) v;
                    // While paging, an image is scaled to fit whole inside its view.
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
                    // The PDF view is disabled and pages are turned by swipes on the workspace
                    // container instead, one page per swipe, without animation.
                    pdfView.setEnabled(false);
                    // This replaces any touch listener already set on the container.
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
                // The canvas stays above the content but is disabled, so it accepts no drawing
                // while paging.
                elementLayout.getCanvasView().setEnabled(false);
                LogUtil.d("WhiteboardActivity", "renderUiWhenPaging() - startingElement canvas is now put at z: 999.02 and disabled");
            }

            LogUtil.d("WhiteboardActivity", "renderUiWhenPaging() - Hiding canvas, selecting PAGING tools and hide the others, hide the fab");
            canvasWorkspace.setVisibility(View.INVISIBLE);
            canvasWorkspaceHighlight.setVisibility(View.INVISIBLE);


            if (elementLayout.getElementType() == ElementType.PDF) {
                if (isFullscreen) {


                    hideAllToolsButFullscreen();
                    showFullscreenButtonEdit();
                } else {
                    showFullscreenContainer(false);
                    // Tools are cleared before selection mode is picked again for a windowed PDF.
                    whiteboardManager.setSelectedTools(WhiteboardManager.Tools.NONE);
                    selectSelection();
                }
            }
            if (elementLayout.getElementType() == ElementType.MP4) {
                // For MP4 elements the bottom selection bar slides up.
                UtilUi.slideToTop(containerBottomBarSelection);
            }

            fabMenu.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.d("WhiteboardActivity", "renderUiWhenPaging() - PAGING: FALSE");
            LogUtil.d("WhiteboardActivity", "renderUiWhenPaging() - Show the canvas, refresh, select SELECTION and show the fab");

            if (elementLayout.getElementType() == ElementType.PDF) {
                // When paging ends, a PDF's own view stays disabled and its canvas is enabled
                // again.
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
            // The workspace canvas is redrawn once it is visible again.
            whiteboardManager.refreshCanvas();


            fabMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Method invoked when the user hit the button - [this will need to trigger an event to the other clients]
     */
    @OnClick(R.id.buttonPageElement)
    public void pagingElement() {
        // A user tap always propagates the change to other clients.
        pagingElement(true);
    }

    /**
     * @param updateOtherClients if true, we need to update the other clients
     */
    @SuppressLint("ClickableViewAccessibility")
    public void pagingElement(boolean updateOtherClients) {

        LogUtil.d("WhiteboardActivity", "pagingElement() - STARTING PAGING ELEMENT - NEED TO UPDATE OTHER CLIENTS: " + updateOtherClients);

        LogUtil.d("WhiteboardActivity", "pagingElement() - START pagingSelection() WITH UPDATE OTHER CLIENTS: " + updateOtherClients +
                " ----------------------------------------------");
        // pagingSelection() runs even when no element layout is selected. The UI is only updated
        // when there is a selected layout and the call returned true.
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

                // isElementPaging() decides whether the paging UI is applied or removed.
                renderUiWhenPaging(startingElement, whiteboardManager.isElementPaging());
            }
            invalidateOptionsMenu();
        }
    }

    // endregion

    // region INDEX OPERATIONS

    @OnClick(R.id.buttonMoveBack)
    protected void moveBack() {
        if (whiteboardManager.getSelectedElementKey() != null) {
            ElementLayout elementLayout = ElementLayout.getSelectedElementLayout();
            if (elementLayout != null) {
                // State and info must both exist. They are updated to the same value so they stay
                // in agreement, and if either is null the element is left untouched.
                if (elementLayout.getElementState() != null && elementLayout.getElementInfo() != null) {
                    // Moves the element to one below the lowest index on the board, so it goes
                    // behind everything else. For example, a lowest index of 0 gives -1. Nothing
                    // bounds the value, so repeated calls keep going more negative.
                    elementLayout.getElementState().setZIndex(whiteboardManager.getMinZIndex() - 1);
                    elementLayout.getElementInfo().setZIndex(whiteboardManager.getMinZIndex() - 1);
                    whiteboardManager.updateElement(elementLayout);
                }
            }
        }
    }

    @OnClick(R.id.buttonMoveFront)
    protected void moveFront() {
        if (whiteboardManager.getSelectedElementKey() != null) {
            ElementLayout elementLayout = ElementLayout.getSelectedElementLayout();
            if (elementLayout != null) {
                if (elementLayout.getElementState() != null && elementLayout.getElementInfo() != null) {
                    // One above the highest index puts the element in front of all others. Each
                    // call raises the index again, even if the element is already on top.
                    elementLayout.getElementState().setZIndex(whiteboardManager.getMaxZIndex() + 1);
                    elementLayout.getElementInfo().setZIndex(whiteboardManager.getMaxZIndex() + 1);
                    whiteboardManager.updateElement(elementLayout);
                }
            }
        }
    }


}

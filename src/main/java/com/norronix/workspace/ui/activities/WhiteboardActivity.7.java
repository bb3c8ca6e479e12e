package com.norronix.workspace.ui.activities;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.norronix.workspace.R;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.core.FileServiceManager;
import com.norronix.workspace.core.OnFileServiceEvent;
import com.norronix.workspace.core.SessionManager;
import com.norronix.workspace.core.WhiteboardManager;
import com.norronix.workspace.device.EventPen;
import com.norronix.workspace.model.MeetingDocument;
import com.norronix.workspace.network.CommunicationsCenter;
import com.norronix.workspace.network.EventResult;
import com.norronix.workspace.ui.adapters.PagesAdapter;
import com.norronix.workspace.ui.webconference.JitsiFragment;
import com.norronix.workspace.ui.widgets.CustomZoomLayout;
import com.norronix.workspace.utils.FileUtil;
import com.norronix.workspace.utils.ImageUtil;
import com.norronix.workspace.utils.LogUtil;
import com.norronix.workspace.utils.SupportFileUtils;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import io.antmedia.webrtcandroidframework.apprtc.CallFragment;

import java.io.File;
import java.util.Locale;
import java.util.UUID;
import org.jitsi.meet.sdk.JitsiMeetActivityInterface;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Meeting whiteboard screen: it places documents, notes, text and screenshots on the workspace and
 * handles leaving the meeting. Picker request codes come in pairs where the odd-numbered one means
 * "direct": 200/201 for any file, 203/205 for compressed images, 204/206 for the remaining branch.
 */
public class WhiteboardActivity extends BaseActivity implements EventPen, JitsiMeetActivityInterface, PagesAdapter.PagesAdapterListener, CallFragment.OnCallEvents {

    private WhiteboardManager whiteboardManager;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.scrollViewContainer)
    CustomZoomLayout zoomlayout;

    @BindView(R.id.containerWorkspaceElements)
    FrameLayout containerWorkspaceElements;

    private JitsiFragment jitsiFragmentInstance;

    private EditText editTextForAddTextTool;

    @BindView(R.id.buttonDocumentsFileManager)
    TextView buttonDocumentsFileManager;

    @BindView(R.id.buttonScreenshotsFileManager)
    TextView buttonScreenshotsFileManager;

    /**
     * True shows the Documents tab of the file manager, false shows Screenshots. It is read by
     * filterListMeetingDocument after each tab switch.
     */
    private boolean filterFilemanagerDocuments = true;

    /**
     * Set once the first exit starts a disconnect, so repeated exits do not start more disconnect
     * threads. Nothing shown here resets it.
     */
    private boolean isDisconnecting = false;

    /**
     * When retrieveScreenshot returns null, nothing is uploaded. Otherwise the crop always goes to
     * the Screenshots folder.
     */
    private void takeScreenshotCropped(View view, int x, int y, int w, int h, boolean direct) {
        LogUtil.d("WhiteboardActivity", String.format("Taking cropped screenshot: x = %s, y = %s, w = %s, h = %s", x, y, w, h));

        File file = retrieveScreenshot(view, x, y, w, h);

        if (file != null) {
            uploadFile(file, direct, "Screenshots");
        }
    }

    public void performFileSearch(boolean direct) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // 201 marks a direct placement and 200 a file-manager-only upload. onActivityResult reads
        // this back as requestCode == 201.
        startActivityForResult(intent, direct ? 201 : 200);
    }

    public void performImageFileSearch(boolean direct) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // Images picked here reuse 200/201, so they take the plain-file branch in onActivityResult
        // and skip the 203/205 compression step.
        startActivityForResult(intent, direct ? 201 : 200);
    }

    private void addNote() {
        String fileName = String.format("marker-%s.marker", UUID.randomUUID());

        // The marker content is written as is and the file is always placed directly into
        // Documents.
        File file = FileUtil.createTextFile(getContext(), fileName, "600;600");

        if (file != null) {
            uploadFile(file, true, "Documents");
        }
    }

    /**
     * Builds a temporary single-line editor over the workspace. On Done its text becomes a .txt
     * document placed directly.
     */
    private synchronized void addText() {
        // Zoom is reset without animation before the editor is overlaid on the container.
        zoomlayout.zoomTo(1, false);

        selectAddTextTool();

        invalidateOptionsMenu();

        toolbar.setTitle(R.string.add_text);

        editTextForAddTextTool = new EditText(getContext());
        // Reusing the container's layout params makes the editor cover the same area as the
        // workspace elements.
        editTextForAddTextTool.setLayoutParams(containerWorkspaceElements.getLayoutParams());
        editTextForAddTextTool.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        editTextForAddTextTool.setText("Text");
        editTextForAddTextTool.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        editTextForAddTextTool.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editTextForAddTextTool.setSingleLine();
        editTextForAddTextTool.setImeActionLabel(getString(R.string.confirm), EditorInfo.IME_ACTION_DONE);
        editTextForAddTextTool.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(editTextForAddTextTool.getWindowToken(), 0);
                }

                String filePath = String.format("text-%s.txt", UUID.randomUUID());

                // Empty text uploads nothing, but the editor is still removed and the selection
                // tool restored below.
                if (!TextUtils.isEmpty(editTextForAddTextTool.getText().toString())) {
                    uploadFile(FileUtil.createTextFile(getContext(), filePath, editTextForAddTextTool.getText().toString()), true, "Documents");
                }

                containerWorkspaceElements.removeView(editTextForAddTextTool);

                selectSelection();

                invalidateOptionsMenu();

                updateTitle();

                return true;
            }

            // Other editor actions are not consumed, so the default handling still runs.
            return false;
        });
        editTextForAddTextTool.setGravity(Gravity.CENTER);

        containerWorkspaceElements.addView(editTextForAddTextTool);

        editTextForAddTextTool.selectAll();
        editTextForAddTextTool.requestFocus();

        // The soft keyboard is requested after a 100 ms delay so the newly added, focused view is
        // attached when showSoftInput runs.
        new Handler().postDelayed(() -> {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(editTextForAddTextTool, InputMethodManager.SHOW_IMPLICIT);
                    }
                },
                100);
    }

    private void askExit() {
        // One checkbox, pre-checked. The listener writes into the array, and the Leave button
        // reads index 0 as the recap choice.
        final CharSequence[] items = {getString(R.string.create_meeting_recap)};
        final boolean[] checkedItems = {true};

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, com.norronix.workspace.R.style.AlertDialogCustom));
        builder.setTitle(R.string.leave_meeting_);
        builder.setMultiChoiceItems(items, checkedItems, (dialog, which, isChecked) -> checkedItems[which] = isChecked);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.leave, (dialog, which) -> leaveMeeting(checkedItems[0]));
        builder.show();
    }

    private void askCreateRecapAndExit() {
        // Posted to the UI thread so this can be called from a non-UI callback. Any failure
        // building or showing the dialog is reported through showError.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(WhiteboardActivity.this, com.norronix.workspace.R.style.AlertDialogCustom));

                    // Not cancelable, so the user must pick either leaving with a recap or leaving
                    // without one.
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

    private void leaveMeeting(boolean createRecap) {
        Log.d("WhiteboardActivity", "LEAVING MEETING");

        // Reset Jitsi details
        if (jitsiFragmentInstance != null) {
            // Jitsi state is reset before navigating away, on both the recap path and the plain
            // exit path.
            resetJitsiView();
        }

        if (createRecap) {
            gotoCreateRecap();
        } else {
            gotoHomeAndExit();
        }
    }

    private void gotoCreateRecap() {
        // Without storage permission this only requests it with code 101 and returns. No export
        // and no exit happen on this call.
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, 101);
        } else {
            doExportPdf(new OnCompleteRecap() {
                @Override
                public void onComplete() {
                    // The export callback may not run on the UI thread, so navigation is posted to
                    // it.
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

    private void disconnectSafely() {
        // Disconnect runs on its own thread so it does not block the UI. Exceptions are logged and
        // swallowed so the exit still completes.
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

    private void gotoHomeAndExit() {
        if (!isDisconnecting) {
            isDisconnecting = true;
            disconnectSafely();
        }

        // Fixed to true, so HomeActivity is always the target.
        boolean isUserLogged = true;
        LogUtil.d("WhiteboardActivity", "Exiting whiteboard. isUserLogged: " + isUserLogged);

        Intent intent = new Intent(this, isUserLogged ? HomeActivity.class : NewHomeActivity.class);
        // NEW_TASK plus CLEAR_TASK drops the whole back stack, so Back cannot return to the
        // whiteboard.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        LogUtil.d("WhiteboardActivity", "onActivityresult resultCode: " + resultCode + " - requestCode: " + requestCode);

        if ((requestCode == 200 || requestCode == 201 || requestCode == 204 || requestCode == 206 || requestCode == 203 || requestCode == 205)
                && resultCode == Activity.RESULT_OK) {

            Uri uri = null;

            String path = null;

            // A null result intent, or a path that cannot be resolved, means nothing is uploaded.
            if (resultData != null) {
                uri = resultData.getData();

                LogUtil.d("WhiteboardActivity", "uri: " + uri);

                try {
                    path = SupportFileUtils.getRealPath(this, uri);

                    LogUtil.d("WhiteboardActivity", "path: " + path);
                } catch (Exception e) {
                    LogUtil.d("WhiteboardActivity", "Exception while requesting file: " + e.getMessage());

                    // When path resolution throws, this requests that permission with code 111.
                    // The current pick is dropped either way.
                    if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_ALL_DOWNLOADS") != PackageManager.PERMISSION_GRANTED) {
                        LogUtil.d("WhiteboardActivity", "USER GAVE NO PERMISSION WRITE_EXTERNAL_STORAGE");

                        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_ALL_DOWNLOADS"}, 111);
                    }
                }

                if (path != null) {
                    if (requestCode == 200 || requestCode == 201) {
                        File file = new File(path);
                        uploadFile(file, requestCode == 201, "Documents");
                        // Returning here skips the EasyImage handling below. The other branches
                        // fall through to it.
                        return;
                    } else if (requestCode == 203 || requestCode == 205) {
                        LogUtil.d("WhiteboardActivity", "UPLOADING IMAGE");

                        try {
                            File file = ImageUtil.getCompressed(getContext(), path);
                            uploadFile(file, requestCode == 205, "Documents");
                        } catch (Exception e) {
                            LogUtil.d("WhiteboardActivity", "Exception while compressing the image: " + e.getMessage());
                        }
                    } else {
                        File file = new File(path);

                        if (file != null) {
                            LogUtil.d("WhiteboardActivity", "UPLOADING VIDEO");
                            uploadFile(file, requestCode == 206, "Documents");
                        }
                    }
                }
            }
        }

        if (requestCode == 101) {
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
        // Offline, the local absolute path stands in as the file id and no server calls are made.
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
                    String message = TextUtils.isEmpty(errorMessage) ? getString(R.string.error_upload) : errorMessage;
                    Snackbar.make(toolbar, message, Snackbar.LENGTH_LONG).show();
                }

                @Override
                public void onComplete(String fileId) {
                    // Direct uploads are added locally and placed on the workspace as soon as the
                    // file upload completes.
                    if (direct) {
                        MeetingDocument meetingDocument = new MeetingDocument(file.getName(), folder, fileId);
                        whiteboardManager.getListMeetingDocument().add(meetingDocument);

                        calculateSizeAndAddElementToWorkSpace(file, meetingDocument, fileId);
                    } else {
                        // Non-direct uploads need two server steps in order: add the document
                        // entry, then attach the uploaded file id. The document is added to the
                        // local list only after both succeed. Any failure shows the generic upload
                        // error.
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

                                                // Switches the file manager to the tab matching the
                                                // upload's folder.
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

    private void calculateSizeAndAddElementToWorkSpace(File file, MeetingDocument meetingDocument, String fileId) {
        // The match is case-sensitive and checks no dot, so "x.PDF" goes down the image path.
        if (meetingDocument.getName().endsWith("pdf")) {
            try {
                PdfiumCore pdfiumCore = new PdfiumCore(getContext());
                ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(Uri.fromFile(file), "r");
                PdfDocument pdfDocument = pdfiumCore.newDocument(pfd);
                // Size comes from page 0 in PDF points. Values of zero or less leave the
                // document's existing size untouched.
                pdfiumCore.openPage(pdfDocument, 0);
                int width = pdfiumCore.getPageWidthPoint(pdfDocument, 0);
                int height = pdfiumCore.getPageHeightPoint(pdfDocument, 0);

                if (width > 0) {
                    meetingDocument.setWidth(width);
                }

                if (height > 0) {
                    meetingDocument.setHeight(height);
                }
            } catch (Exception ex) {

                Log.d("PDF Exception", ex.getMessage());
                ex.printStackTrace();

            }

            // Runs even when reading the PDF failed, so the element is still placed using whatever
            // size the document already has.
            addElementToWorkSpace(calculateElementInfoFromDrag(meetingDocument, null), fileId);
        } else {
            Glide.with(getContext()).asFile().load(file).into(new SimpleTarget<File>() {
                @Override
                public void onResourceReady(@NonNull File fileLoaded,
                                            @Nullable Transition<? super File> transition) {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This decodes the full bitmap, not just its bounds. outWidth and outHeight
                    // then give the raw stored size.
                    Bitmap retrievedBitmap = BitmapFactory.decodeFile(fileLoaded.getAbsolutePath(), options);

                    int width = options.outWidth;
                    int height = options.outHeight;

                    LogUtil.d("WhiteboardActivity", "FILE BITMAP WIDTH: " + width);
                    LogUtil.d("WhiteboardActivity", "FILE BITMAP HEIGHT: " + height);

                    retrievedBitmap = ImageUtil.manageBitmapOrientation(retrievedBitmap, fileLoaded.getAbsolutePath());

                    // When a bitmap comes back, its size replaces the raw one. A result turned by
                    // 90° reports swapped dimensions, e.g. 4000×3000 becomes 3000×4000.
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

    /**
     * This is a click handler and is also called after uploads. The flag must be set before
     * filtering so the list uses the new tab.
     */
    @OnClick(R.id.buttonDocumentsFileManager)
    protected void selectDocumentsFileManager() {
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

    private void updateToolbarFilemanager() {
        // Posted to the UI thread because it can be reached from upload callbacks. The active tab
        // gets the drawable background and the darker text, and the other tab is reset.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (filterFilemanagerDocuments) {
                    buttonDocumentsFileManager.setBackgroundResource(com.norronix.workspace.R.drawable.back_bottom_minitoolbar);
                    buttonDocumentsFileManager.setTextColor(ContextCompat.getColor(WhiteboardActivity.this, com.norronix.workspace.R.color.grey_900));

                    buttonScreenshotsFileManager.setBackgroundResource(com.norronix.workspace.R.color.general_back);
                    buttonScreenshotsFileManager.setTextColor(ContextCompat.getColor(WhiteboardActivity.this, com.norronix.workspace.R.color.grey_600));
                } else {
                    buttonScreenshotsFileManager.setBackgroundResource(com.norronix.workspace.R.drawable.back_bottom_minitoolbar);
                    buttonScreenshotsFileManager.setTextColor(ContextCompat.getColor(WhiteboardActivity.this, com.norronix.workspace.R.color.grey_900));

                    buttonDocumentsFileManager.setBackgroundResource(com.norronix.workspace.R.color.general_back);
                    buttonDocumentsFileManager.setTextColor(ContextCompat.getColor(WhiteboardActivity.this, com.norronix.workspace.R.color.grey_600));
                }
            }
        });
    }
}

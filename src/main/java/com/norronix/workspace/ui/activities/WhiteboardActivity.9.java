package com.norronix.workspace.ui.activities;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.OnClick;
import com.facebook.react.modules.core.PermissionListener;
import com.google.gson.internal.LinkedTreeMap;
import com.norronix.workspace.R;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.core.FileServiceManager;
import com.norronix.workspace.core.OnFileServiceEvent;
import com.norronix.workspace.core.WhiteboardManager;
import com.norronix.workspace.device.EventPen;
import com.norronix.workspace.model.Page;
import com.norronix.workspace.model.Role;
import com.norronix.workspace.network.CommunicationsCenter;
import com.norronix.workspace.network.EventResult;
import com.norronix.workspace.ui.adapters.PagesAdapter;
import com.norronix.workspace.ui.webconference.JitsiFragment;
import com.norronix.workspace.ui.widgets.InterceptTouchFrameLayout;
import com.norronix.workspace.utils.LogUtil;

import io.antmedia.webrtcandroidframework.apprtc.CallFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import microsoft.aspnet.signalr.client.Action;

import org.jitsi.meet.sdk.JitsiMeetActivityDelegate;
import org.jitsi.meet.sdk.JitsiMeetActivityInterface;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.webrtc.RendererCommon;

/**
 * A activity that displays a whiteboard
 */
public class WhiteboardActivity extends BaseActivity
        implements EventPen, JitsiMeetActivityInterface,
                   PagesAdapter.PagesAdapterListener, CallFragment.OnCallEvents {

    /* Injected member variables */

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.containerWorkspace) FrameLayout containerWorkspace;
    @BindView(R.id.webConferenceWrapper) InterceptTouchFrameLayout webConferenceWrapper;

    /* Member variables */

    private WhiteboardManager whiteboardManager;
    private JitsiFragment jitsiFragmentInstance;
    private PagesAdapter pagesAdapter;
    private ViewGroup.LayoutParams webConferenceWrapperPipParams;

    /**
     * Delete the selected element, if it is set
     */
    @OnClick(R.id.ibDelete)
    protected void deleteElement() {
        // Nothing happens when no element is selected.
        if (whiteboardManager.getSelectedElementKey() != null)
        {
            // The progress indicator is hidden on both completion and error, so it cannot be left
            // showing.
            showProgress();
            CommunicationsCenter.getInstance().invokeDeleteElementFromPage(
                    whiteboardManager.getSelectedPageKey(),
                    whiteboardManager.getSelectedElementKey(),
                    null, new EventResult(){

                        @Override
                        public void onComplete(boolean result)
                        {
                            hideProgress();
                            if (result)
                            {
                                // Local state changes only after the back end confirms the delete.
                                // The page and element keys are read again here, when the reply
                                // arrives, not captured at click time.
                                whiteboardManager.deleteElementFromPage(
                                        whiteboardManager.getSelectedPageKey(),
                                        whiteboardManager.getSelectedElementKey(),
                                        null, null);
                                // The selection is cleared so that a second tap does not send a
                                // delete for an element that is already gone.
                                whiteboardManager.setSelectedElementKey(null);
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
        // The result has the shape "Meeting (DD/MM/YYYY hh:mm)". It uses a 24-hour clock and the
        // default locale and time zone.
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
        // The body runs on the UI thread, so callers may invoke this from any thread. Fragment
        // transactions and menu invalidation need the main thread.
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
                    // The observed value may be null, and null counts as not terminated.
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
        if (jitsiFragmentInstance != null) {
            // Reset view
            jitsiFragmentInstance.resetJitsiView();
            // Clearing the reference lets the next addJitsiView call build a fresh fragment.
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

            // A null page is ignored even for users who can write.
            if (selectedPage != null) {

                Log.d("WhiteboardActivity", "Selected page: " + selectedPage.toString());
                final String selectedPageKey = selectedPage.getPageKey();

                CommunicationsCenter.getInstance().invokeSelectPage(selectedPageKey, new EventResult() {
                    @Override
                    public void onComplete(boolean result) {
                        // Back-end replies may arrive off the UI thread, and rendering below needs
                        // the main thread.
                        runOnUiThread(() -> {
                            if (result) {
                                // Selection confirmed on back end
                                Log.d("WhiteboardActivity", "Selected existing page with key: " + selectedPageKey);
                                // The local selection moves only after the back end confirms it.
                                // On error the old selection is kept.
                                whiteboardManager.setSelectedPageKey(selectedPageKey);
                                // The thumb is captured and uploaded only after the page has
                                // rendered, so the screenshot shows the new page.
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

        // A null or empty map gives an empty key list, so every adapter page is then treated as
        // removed.
        if (pages != null && pages.size() > 0) {

            // The map is raw, so its keys are cast to String here. A non-String key would throw
            // ClassCastException.
            Iterator it = pages.keySet().iterator();
            while (it.hasNext()) {
                String pageKey = (String) it.next();
                currentPagesKeys.add(pageKey);

            }
        }

        Log.d("WhiteboardActivity", "CURRENT PAGES: " + currentPagesKeys.toString());

        // compare and check the differences
        List<String> notInAdapter = new ArrayList<>();
        // The two key lists are diffed in both directions with List.contains, which is O(n*m).
        // Pages present in both lists are not touched.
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

        // Removals run before additions, so a key is never added and then removed in the same
        // pass.
        for (String toBeDeleted: notInCurrentPages) {
            Log.d("WhiteboardActivity", "REMOVE PAGE: " + toBeDeleted);
            pagesAdapter.removePage(toBeDeleted);
        }

        for (String toBeAddedOrUpdated : notInAdapter) {

            // A selected page missing from the adapter gets its thumb from a screenshot of what is
            // on screen. The false flag keeps that screenshot local instead of uploading it.
            if (toBeAddedOrUpdated.equals(selectedPage)) {

                Log.d("WhiteboardActivity", "UPDATE SELECTED PAGE: " + toBeAddedOrUpdated);
                updatePageThumb(false);
            }
            else {
                Log.d("WhiteboardActivity", "ADD NEW PAGE: " + toBeAddedOrUpdated);
                // A null image adds the page as a blank placeholder. A downloaded thumb may
                // replace it later, once the async download finishes.
                pagesAdapter.updatePageImage(toBeAddedOrUpdated, null);

                // pages is non-null here, because notInAdapter can only hold keys read from it.
                LinkedTreeMap page = (LinkedTreeMap) pages.get(toBeAddedOrUpdated);

                if (page != null) {

                    // if the page has a thumb, download it and update the page image
                    String thumbId = (String) page.get("ThumbFileId");
                    // A null or empty ThumbFileId leaves the placeholder blank.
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
        LogUtil.d("WhiteboardActivity", "UPDATING SCREENSHOT OF SELECTED PAGE: " + currentPageKey);
        File screenShotFile = retrieveScreenshot();
        if (screenShotFile != null)
            updatePageThumb(currentPageKey, screenShotFile, mustSendThumb);
    }

    /**
     * Update the thumb image for the selected page.
     */
    private void updatePageThumb() {
        // The no-argument form always uploads. Use the boolean form to only refresh the local
        // thumb.
        updatePageThumb(true);
    }

    /**
     * Update the thumb image for the given page key.
     * @param pageKey the page key to update
     */
    private void updatePageThumb(String pageKey, boolean mustSendThumb) {
        LogUtil.d("WhiteboardActivity", "UPDATING SCREENSHOT OF PAGE: " + pageKey);
        // Unlike updatePageThumb(boolean), this captures containerWorkspace explicitly.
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
        // A null key or a null file makes this a no-op, including when retrieveScreenshot returns
        // null.
        if (pageKey != null && file != null)
        {
            // The adapter shows the new image right away, whether or not the upload below
            // succeeds.
            pagesAdapter.updatePageImage(pageKey, file);

            if (mustSendThumb) {
                // A thumb takes two steps: first the upload, then a back-end call with the file id
                // the upload returned. The page thumb is never set if the upload fails.
                FileServiceManager fileServiceManager = new FileServiceManager();
                fileServiceManager.upload(this, file, new OnFileServiceEvent() {
                    @Override
                    public void onError(String message) {
                        // A null or empty error message falls back to the generic upload error
                        // string.
                        String s = TextUtils.isEmpty(message) ? getString(R.string.error_upload) : message;
                        Snackbar.make(toolbar, s, Snackbar.LENGTH_LONG).show();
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

    /**
     * A thumb announced by file id is downloaded and shown locally only. mustSendThumb is false,
     * so the same image is not uploaded again.
     */
    private void manageReceivedPageThumb(String pageKey, String fileId) {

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

        FileServiceManager fileServiceManager = new FileServiceManager();
        fileServiceManager.download(this, fileId, new OnFileServiceEvent() {
            @Override
            public void onError(String message) {
                LogUtil.d("WhiteboardActivity", "Error while downloading thumb " + fileId);
            }

            @Override
            public void onComplete(String resultFileId) {
                // The result is looked up in the app's files directory, under the id the download
                // reports.
                File downloadedFile = new File(getFilesDir(), resultFileId);
                LogUtil.d("WhiteboardActivity", "Downloaded file: " + downloadedFile.getAbsolutePath());
                if (downloadedFile != null) {
                    // Exceptions from the caller's callback are caught and logged here, so they do
                    // not propagate back into the file service callback.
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

        closePanelPages();

        // A new page is created by selecting an id that is not yet used. The page is stored
        // locally only once the select call succeeds.
        final String newPageKey = whiteboardManager.getNextPageId();
        LogUtil.d("WhiteboardActivity", "Adding new page with id: " + newPageKey);

        CommunicationsCenter.getInstance().invokeSelectPage(newPageKey, new EventResult() {
            @Override
            public void onComplete(boolean result) {
                runOnUiThread(() -> {
                    if (result) {
                        LogUtil.d("WhiteboardActivity", "Created new page with key: " + newPageKey);
                        whiteboardManager.setSelectedPageKey(newPageKey);
                        // The adapter is marked only after the thumb exists, so the new entry
                        // already carries its image.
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

        // Cloning leaves the selected page key unchanged. Only the clone's thumb is captured and
        // uploaded after rendering.
        CommunicationsCenter.getInstance().invokeClonePage(selectedPageKey, clonedPageKey, new EventResult() {
            @Override
            public void onComplete(boolean result) {
                runOnUiThread(() -> {
                    if (result) {
                        Log.d("WhiteboardActivity", "Cloned new page with key: " + clonedPageKey);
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

        LinkedTreeMap pages = whiteboardManager.getPages();

        // At least one page always remains: an empty map and a single page both return here before
        // any network call is made.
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
            Object[] pagesArray = pages.keySet().toArray();
            // The fallback page is the first key in the map's iteration order that is not the
            // current page. With two or more distinct keys this always finds one, even when the
            // selected key is null.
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
            // is only invoked from inside this callback, so the two calls are never in flight
            // together.
            CommunicationsCenter.getInstance().invokeSelectPage(defaultFirstPageKey, new EventResult() {
                @Override
                public void onComplete(boolean result) {

                    Log.d("WhiteboardActivity", "Sent select page event before deletion");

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
                                // The key is dropped from both the adapter and the pages map. If
                                // it stayed in the map, loadPagesFromWhiteboardData would see a
                                // key missing from the adapter and add it back as a new page.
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
        CommunicationsCenter.getInstance().invokeAddRoleToUsers(
                uniqueUserIds, role, new EventResult() {

                    @Override
                    public void onComplete(boolean result) {
                        // This runs even when result is false. The menu and user list are
                        // refreshed because a role change can change which menu items apply.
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
        CommunicationsCenter.getInstance().invokeRemoveRoleFromUsers(
                uniqueUserIds, role, new EventResult() {

                    @Override
                    public void onComplete(boolean result) {
                        // This runs even when result is false, mirroring addRoleToUser.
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
     * The call-event callbacks below only log and change no state.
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

    @Override
    public boolean onToggleMic() {
        LogUtil.d("WhiteboardActivity", "MAGOCAST - WA - onToggleMic");
        // This always reports false, whatever the actual microphone state.
        return false;
    }

}

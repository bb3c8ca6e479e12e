package com.norronix.workspace.network.events;

import com.norronix.workspace.model.ElementInfo;
import com.norronix.workspace.model.ElementState;
import com.norronix.workspace.model.MeetingUser;
import com.norronix.workspace.model.RunAction;
import com.norronix.workspace.model.StrokeData;

/**
 * Second listener shape. Most events carry the MeetingUser who caused them and a method string.
 */
public interface EventHubConnectionV2 {
    void onDisconnected();

    void onError(Throwable ex);

    /**
     * Here role arrives as a plain String, not the Role type that invokeAddRoleToUsers sends.
     */
    void onAddRoleToUsers(String[] userIds, String role, String invoker);

    void onRemoveRoleFromUsers(String[] userIds, String role, String invoker);

    void onOnSetPageBackground(String pageId, String base64String, MeetingUser user, String method);

    void onSelectPage(String pageId, MeetingUser user, String method);

    void onOnPageDraw(String pageId, StrokeData data, MeetingUser user, String method);

    void onOnUpdatePageElement(String pageId, String elementName, ElementState info, MeetingUser user, String method);

    void onOnAddElementToPage(String pageId, ElementInfo info, MeetingUser user, String method);

    void OnDeleteElementFromPage(String pageId, String elementName, MeetingUser user, String method);

    void onSetPageThumb(String pageId, String base64String, MeetingUser user, String method);
    /**
     * gridType is boxed and may be null.
     */
    void onSetPageGridType(String pageId, Double gridType, MeetingUser user, String method);

    void onAddDocument(String pageId, String docId, MeetingUser user, String method);

    void onDeleteDocument(String pageId, String docId, MeetingUser user, String method);

    void onSetDocumentFile(String pageId, String docId, String data, MeetingUser user, String method);

    void onSetWebConferenceStatus(Boolean active, MeetingUser user, String method);

    void onRunAction(String pageId, RunAction trigger, String method);

    /**
     * fileId comes before fileName, the reverse of invokeSetPageElementFiles. Keep implementations
     * in this order. No MeetingUser is passed.
     */
    void onSetPageElementFiles(String fileId, String fileName, String meetingPageId, String meetingId);

    /**
     * These three carry additionalInfo in the last slot instead of a method string.
     */
    void onClearPage(String pageId, MeetingUser user, String additionalInfo);

    void onDeletePage(String pageId, MeetingUser user, String additionalInfo);

    void onClonePage(String pageId, String cloneId, MeetingUser user, String additionalInfo);
}

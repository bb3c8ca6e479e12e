/*
 * Listener for hub events in the second, typed shape: elements arrive as ElementInfo and
 * ElementState, strokes as StrokeData and actions as RunAction, instead of raw maps. Most
 * callbacks mirror a BaseCommunicationsCenter invoke method with the same arguments in the same
 * order. For example, invokeClonePage(sourcePageId, targetPageId) lines up with
 * onClonePage(pageId, cloneId). Role events deliver the role as a String, whereas
 * invokeAddRoleToUsers sends a Role.
 */
package com.norronix.workspace.network.events;

import com.norronix.workspace.model.ElementInfo;
import com.norronix.workspace.model.ElementState;
import com.norronix.workspace.model.MeetingUser;
import com.norronix.workspace.model.RunAction;
import com.norronix.workspace.model.StrokeData;

/**
 * Second listener shape. Most events carry the MeetingUser who caused them and a server timestamp.
 */
public interface EventHubConnectionV2 {
    void onDisconnected();

    void onError(Throwable ex);

    /**
     * Role changes name only the affected user ids and a timestamp, with no MeetingUser.
     */
    void onAddRoleToUsers(String[] userIds, String role, String serverTimestamp);

    void onRemoveRoleFromUsers(String[] userIds, String role, String serverTimestamp);

    void onOnSetPageBackground(String pageId, String hexColor, MeetingUser user, String serverTimestamp);

    void onSelectPage(String pageId, MeetingUser user, String serverTimestamp);

    void onOnPageDraw(String pageId, StrokeData data, MeetingUser user, String serverTimestamp);

    void onOnUpdatePageElement(String pageId, String elementKey, ElementState info, MeetingUser user, String serverTimestamp);

    void onOnAddElementToPage(String pageId, ElementInfo info, MeetingUser user, String serverTimestamp);

    void onOnDeleteElementFromPage(String pageId, String elementKey, MeetingUser user, String serverTimestamp);

    void onSetPageThumb(String pageId, String fileId, MeetingUser user, String serverTimestamp);
    /**
     * No invoke method in BaseCommunicationsCenter matches this event, and the grid type arrives
     * as a Double.
     */
    void onSetPageGridType(String pageId, Double gridType, MeetingUser user, String serverTimestamp);

    void onAddDocument(String name, String folderName, MeetingUser user, String serverTimestamp);

    void onDeleteDocument(String name, String folderName, MeetingUser user, String serverTimestamp);

    void onSetDocumentFile(String name, String folderName, String fileId, MeetingUser user, String serverTimestamp);

    void onSetWebConferenceStatus(Boolean active, MeetingUser user, String serverTimestamp);

    /**
     * Carries a page id and a timestamp, but no MeetingUser.
     */
    void onRunAction(String pageId, RunAction action, String serverTimestamp);

    /**
     * The arguments come in the order of invokeSetPageElementFiles. No MeetingUser or timestamp is
     * passed.
     */
    void onSetPageElementFiles(String pageId, String elementKey, String fileId, String pdfFileId);

    void onClearPage(String pageId, MeetingUser user, String serverTimestamp);

    void onDeletePage(String pageId, MeetingUser user, String serverTimestamp);

    void onClonePage(String pageId, String cloneId, MeetingUser user, String serverTimestamp);
}

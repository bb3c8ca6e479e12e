package com.norronix.workspace.network;

import com.norronix.workspace.model.ElementInfo;
import com.norronix.workspace.model.ElementState;
import com.norronix.workspace.model.Role;
import com.norronix.workspace.model.StrokeData;
import com.norronix.workspace.network.events.EventHubConnectionV1;
import com.norronix.workspace.network.events.EventHubConnectionV2;

/**
 * Every operation reports back through the callback it is given. Methods return void, so no result
 * comes back directly.
 */
public interface BaseCommunicationsCenter {
    void connect(String hubAddress, String eventGroupId, String userId, EventConnection callback);

    void disconnect();

    /**
     * Two overloads take the two listener interfaces. A bare null argument is ambiguous and will
     * not compile, so pass a typed variable.
     */
    void setOnEventsListener(EventHubConnectionV1 listener);

    void setOnEventsListener(EventHubConnectionV2 listener);

    void invokeRetrievePageData(String pageId, EventGetData callback, boolean redrawCache);

    /**
     * Completion is a plain Runnable here, so unlike the EventResult calls, no result or failure
     * reaches the caller.
     */
    void invokePageDrawAsync(String pageId, StrokeData stroke, Runnable callback);

    void invokeSetPageThumb(String pageId, String base64String, EventResult result);

    void invokeSelectPage(String pageId, EventResult result);

    void invokeClearPage(String pageId, EventResult result);

    void invokeDeletePage(String pageId, EventResult result);

    void invokeClonePage(String sourcePageId, String targetPageId, EventResult result);

    void invokeGetMeetingPage(String pageId, EventGetData getData);

    void invokeSetPageBackground(String pageId, String base64string, EventResult result);

    /**
     * One call applies the same role to every user id in the array.
     */
    void invokeAddRoleToUsers(String[] userId, Role role, EventResult result);

    void invokeRemoveRoleFromUsers(String[] userId, Role role, EventResult result);

    void invokeUpdatePageElement(String pageId, String elementName, ElementState info, String docId, EventResult result);

    void invokeDeleteElementFromPage(String pageId, String elementName, String additionalInfo, EventResult result);

    void invokeAddElementToPage(String pageId, ElementInfo info, String additionalInfo, EventResult result);

    void invokeSetPageElementFiles(String pageId, String elementName, String fileName, String fileId, String docId, EventResult result);

    void invokeSetWebConferenceStatus(Boolean status, EventResult result);

    void invokeAddDocument(String pageId, String docId, String docData, EventResult result);

    void invokeDeleteDocument(String pageId, String docId, String docData, String additionalInfo, EventResult result);

    void invokeSetDocumentFile(String pageId, String docId, String fileId, String docName, EventResult result);

    void invokeGetUsers(EventGetData getData);

    void invokeGetWhiteboardData(EventGetData putData);
}

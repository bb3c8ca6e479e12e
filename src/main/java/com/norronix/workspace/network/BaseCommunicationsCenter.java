/*
 * Declares the client side of a meeting hub session: connect with an address, pin and token key,
 * then send page, stroke, element, role, document and conference requests. Each request reports
 * back asynchronously: EventResult gives a boolean outcome, EventGetData gives a LinkedTreeMap
 * payload, and a draw runs a plain Runnable. Changes pushed by the hub reach whichever listener
 * was registered through setOnEventsListener, in the V1 or V2 shape.
 */
package com.norronix.workspace.network;

import com.norronix.workspace.model.ElementInfo;
import com.norronix.workspace.model.ElementState;
import com.norronix.workspace.model.Role;
import com.norronix.workspace.model.StrokeData;
import com.norronix.workspace.network.events.EventHubConnectionV1;
import com.norronix.workspace.network.events.EventHubConnectionV2;

public interface BaseCommunicationsCenter {
    /**
     * The outcome arrives through callback.onConnected or callback.onError rather than as a return
     * value.
     */
    void connect(String hubAddress, String pin, String tokenKey, EventConnection callback);

    void disconnect();

    /**
     * Two overloads register either listener shape; the interface does not say whether both can be
     * active at once.
     */
    void setOnEventsListener(EventHubConnectionV1 listener);

    void setOnEventsListener(EventHubConnectionV2 listener);

    /**
     * Page data comes back as a LinkedTreeMap through callback.onComplete, with failures going to
     * onError.
     */
    void invokeRetrievePageData(String pageId, EventGetData callback, boolean continueIfNotRetrieved);

    void invokePageDrawAsync(String pageId, StrokeData stroke, Runnable callback);

    void invokeSetPageThumb(String pageId, String fileId, EventResult result);

    void invokeSelectPage(String pageId, EventResult result);

    void invokeClearPage(String pageId, EventResult result);

    void invokeDeletePage(String pageId, EventResult result);

    void invokeClonePage(String sourcePageId, String targetPageId, EventResult result);

    void invokeGetMeetingPage(String pageId, EventGetData getData);

    void invokeSetPageBackground(String pageId, String hexColor, EventResult result);

    void invokeAddRoleToUsers(String[] userIds, Role role, EventResult result);

    void invokeRemoveRoleFromUsers(String[] userIds, Role role, EventResult result);

    /**
     * The client timestamp travels as a string; V2 events answer with a serverTimestamp string.
     */
    void invokeUpdatePageElement(String pageId, String elementKey, ElementState info, String clientTimestamp, EventResult result);

    void invokeDeleteElementFromPage(String pageId, String elementKey, String clientTimestamp, EventResult result);

    void invokeAddElementToPage(String pageId, ElementInfo info, String clientTimestamp, EventResult result);

    void invokeSetPageElementFiles(String pageId, String elementKey, String fileId, String pdfFileId, String clientTimestamp, EventResult result);

    /**
     * The status is a boxed Boolean, so a null can be passed here.
     */
    void invokeSetWebConferenceStatus(Boolean status, EventResult result);

    void invokeAddDocument(String name, String folderName, String clientTimestamp, EventResult result);

    void invokeDeleteDocument(String name, String folderName, String fileId, String clientTimestamp, EventResult result);

    void invokeSetDocumentFile(String name, String folderName, String fileId, String clientTimestamp, EventResult result);

    void invokeGetUsers(EventGetData getData);

    void invokeGetWhiteboardData(EventGetData getData);
}

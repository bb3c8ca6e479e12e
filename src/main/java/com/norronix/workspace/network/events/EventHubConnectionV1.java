/*
 * Listener for hub events in the first shape: strokes drawn, pages cleared, selected, deleted or
 * cloned, elements added, updated or removed, backgrounds set and inks cleared, plus disconnect
 * and error. Element properties arrive as raw LinkedTreeMap values, and a background arrives as a
 * base64 string with an Integer color.
 */
package com.norronix.workspace.network.events;

import com.google.gson.internal.LinkedTreeMap;
import com.norronix.workspace.model.StrokeData;

public interface EventHubConnectionV1 {
    void onDisconnected();

    void onError(Throwable ex);

    void onWhiteboardDrawn(String pageId, StrokeData data);

    void onWhiteboardCleared(String pageId);

    void onPageElementRemoved(String pageId, String elementKey);

    void onWhiteboardPageSelected(String pageId);

    void onWhiteboardPageDeleted(String pageId);

    void onWhiteboardPageCloned(String sourcePageId, String targetPageId);

    void onPageElementUpdated(String pageId, String elementKey, LinkedTreeMap props);

    void onPageElementAdded(String pageId, LinkedTreeMap props);

    void onWhiteboardBackgroundSet(String pageId, String base64String, Integer color);

    void onWhiteboardInksCleared(String pageId);
}

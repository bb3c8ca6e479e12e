/*
 * Receives the pens collected during one ten-second scan window.
 */
package com.norronix.workspace.device;

import java.util.List;

public interface EventSearch {
    void onComplete(List<PenDevice> devices);
}

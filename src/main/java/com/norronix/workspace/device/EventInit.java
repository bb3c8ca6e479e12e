/*
 * Callback told whether a station battery reading arrived before the wait ended.
 */
package com.norronix.workspace.device;

public interface EventInit {
    void onInit(boolean ready);
}

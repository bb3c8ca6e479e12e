/*
 * Callback pair reporting success or failure of a hub connection attempt.
 */
package com.norronix.workspace.network;

public interface EventConnection {
    void onConnected();

    void onError(Throwable error);
}

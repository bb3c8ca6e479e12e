/*
 * Callback for requests answering with a single boolean or an error.
 */
package com.norronix.workspace.network;

public interface EventResult {
    void onComplete(boolean result);

    void onError(Throwable error);
}

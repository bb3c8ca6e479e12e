/*
 * Result callback for FileServiceManager: a file ID on success, otherwise a message.
 */
package com.norronix.workspace.core;

public interface OnFileServiceEvent {

    void onComplete(String fileId);

    void onError(String error);
}

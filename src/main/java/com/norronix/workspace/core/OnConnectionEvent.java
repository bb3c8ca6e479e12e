/*
 * Callbacks a connection flow uses to drive its progress, error and whiteboard UI.
 */
package com.norronix.workspace.core;

public interface OnConnectionEvent {

    void openWhiteboard();

    void showProgress();

    void hideProgress();

    void showError(Throwable t);
}

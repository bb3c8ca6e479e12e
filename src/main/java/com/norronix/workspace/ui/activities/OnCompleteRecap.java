/*
 * Callback interface with one no-argument method that signals completion.
 */
package com.norronix.workspace.ui.activities;

public interface OnCompleteRecap {
    void onComplete();
}

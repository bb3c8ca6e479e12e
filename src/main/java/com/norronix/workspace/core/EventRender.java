package com.norronix.workspace.core;

/**
 * Called once a page has been rendered.
 */
public interface EventRender {
    void onComplete();
}

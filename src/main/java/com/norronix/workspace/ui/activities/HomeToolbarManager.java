/*
 * Lets hosted fragments show or hide the home toolbar and switch its up indicator.
 */
package com.norronix.workspace.ui.activities;

public interface HomeToolbarManager {
    void showToolbar();

    void hideToolbar();

    void setDrawerIndicator();

    void setBackIndicator();
}

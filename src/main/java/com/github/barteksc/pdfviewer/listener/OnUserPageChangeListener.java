package com.github.barteksc.pdfviewer.listener;

/**
 * Receives the 0-based page index, the total page count and the id of the user who asked for the change.
 */
public interface OnUserPageChangeListener {

    /**
     * Called when the user selects the page
     *
     * @param page The page index (0-based) the user is on
     * @param pageCount  The total number of pages in this document
     * @param user The unique id of the user who asked for the change; empty or null when it was made here
     */
	void onPageChanged(int page, int pageCount, String user);
}

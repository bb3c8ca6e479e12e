package com.github.barteksc.pdfviewer.listener;

/**
 * Receives the 0-based page index, the total page count and a note number string.
 */
public interface OnUserPageChangeListener {

    /**
     * Called when the user selects the page
     *
     * @param page The page index (0-based) the user is on
     * @param pageCount  The total number of pages in this document
     */
	void onPageChanged(int page, int pageCount, String NoteNumber);
}

// Stand-in for the android-pdf-viewer fork's com.github.barteksc.pdfviewer.listener.OnPageChangeListener (the fork is not published).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}

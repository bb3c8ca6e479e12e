// Stand-in for the android-pdf-viewer fork's com.github.barteksc.pdfviewer.listener.OnErrorListener (the fork is not published).
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}

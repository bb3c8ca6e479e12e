// Stand-in for the android-pdf-viewer fork's com.github.barteksc.pdfviewer.listener.OnRenderListener (the fork is not published).
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {
    void onInitiallyRendered(int nbPages);
}

// Stand-in for the android-pdf-viewer fork's com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener (the fork is not published).
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}

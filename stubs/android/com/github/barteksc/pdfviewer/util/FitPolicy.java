// Stand-in for the android-pdf-viewer fork's com.github.barteksc.pdfviewer.util.FitPolicy (the fork is not published).
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    WIDTH, HEIGHT, BOTH
}

// Stand-in for PdfiumAndroid's com.shockwave.pdfium.PdfDocument (its native pdfium can't load on a JVM):
// the page sizes PdfiumCore read from the file, and the pages opened so far.
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PdfDocument {
    final ParcelFileDescriptor parcelFileDescriptor;
    /** {width, height} in points, one per page, in page order. */
    final List<float[]> pageSizes;
    final Set<Integer> openedPages = new HashSet<>();

    PdfDocument(ParcelFileDescriptor parcelFileDescriptor, List<float[]> pageSizes) {
        this.parcelFileDescriptor = parcelFileDescriptor;
        this.pageSizes = pageSizes;
    }
}

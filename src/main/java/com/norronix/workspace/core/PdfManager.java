/*
 * Builds a PDF by drawing a FrameLayout onto one page per call, writes it to a timestamped file in
 * the public Downloads folder, and opens it in a viewer app. Calls must follow the order create(),
 * addPage() any number of times, then write(). write() closes the document, so a new PDF needs
 * create() again. open() uses the file from the most recent write().
 */
package com.norronix.workspace.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.widget.FrameLayout;

import com.norronix.workspace.utils.UtilUi;

import java.io.File;
import java.io.FileOutputStream;

public class PdfManager {
    private PdfDocument document;
    private File filePdf;
    private int totalPages;


    public void create() {
        document = new PdfDocument();
        totalPages = 0;
        filePdf = null;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public File getFilePdf() {
        return filePdf;
    }

    /**
     * Page numbers come from totalPages, so pages are numbered from 0. Any exception is swallowed
     * and leaves the count unchanged.
     */
    public void addPage(int width, int height, FrameLayout containerWorkspace) {

        try {
            // create a page description
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, totalPages).create();

            // start a page
            PdfDocument.Page page = document.startPage(pageInfo);

            //draw
            containerWorkspace.draw(page.getCanvas());

            // finish the page
            document.finishPage(page);

            totalPages++;
        } catch (Exception e) {
        }
    }

    /**
     * Writes to a new file in the public downloads folder. When that fails, getFilePdf() returns
     * null. The document is closed either way.
     */
    public void write() {
        try {
            // write the document content
            filePdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "recap-" + System.currentTimeMillis() + ".pdf");
            if (filePdf.exists()) {
                if (filePdf.delete()) {
                }
            }

            try (FileOutputStream fos = new FileOutputStream(filePdf)) {
                document.writeTo(fos);
            }

        } catch (Exception e) {
            filePdf = null;
        } finally {
            // close the document
            document.close();
        }
    }

    /**
     * Returns true only when some activity can handle the file and it has been started. Every
     * other case, including exceptions, gives false.
     */
    public boolean open(Context context) {
        try {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            builder.detectFileUriExposure();
            StrictMode.setVmPolicy(builder.build());

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(filePdf));

            if (UtilUi.canResolveIntent(context, intent)) {
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}

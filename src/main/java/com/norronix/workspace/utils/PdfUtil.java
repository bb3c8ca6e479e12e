package com.norronix.workspace.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;

import java.io.File;

/**
 * Opens and shares a saved recap PDF by its path.
 */
public class PdfUtil {

    private static final String MIME_PDF = "application/pdf";

    public static void share(Context context, String path) {
        allowFileUris();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME_PDF);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * False when the file is gone or no app can show a PDF.
     */
    public static boolean open(Context context, String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        allowFileUris();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), MIME_PDF);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!UtilUi.canResolveIntent(context, intent)) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Same as PdfManager.open: file:// Uris are let through so other apps get the file's path.
     */
    private static void allowFileUris() {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}

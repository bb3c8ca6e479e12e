package com.norronix.workspace.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.ResponseBody;

/**
 * Reads and writes the app's local files.
 */
public class FileUtil {

    /**
     * Writes content to a file of that name in the app's files folder; null when it can't be written.
     */
    public static File createTextFile(Context context, String name, String content) {
        File file = new File(context.getFilesDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            LogUtil.e("FileUtil", "createTextFile()", e);
            return null;
        }
    }

    /**
     * The whole file as UTF-8 text; null when it can't be read.
     */
    public static String getStringFromFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.e("FileUtil", "getStringFromFile()", e);
            return null;
        }
    }

    /**
     * Saves a downloaded body in the app's files folder under fileId.
     */
    public static boolean writeResponseBodyToDisk(Context context, ResponseBody body, String fileId) {
        File file = new File(context.getFilesDir(), fileId);
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            LogUtil.e("FileUtil", "writeResponseBodyToDisk()", e);
            return false;
        }
    }
}

// Stand-in for EasyImage 1.x's pl.aprilapps.easyphotopicker.EasyImage (not served here), the part the app
// calls: openCamera() starts the camera app with a file in the cache to write the picture to, and
// handleActivityResult() hands that file (or a copy of the picture the camera returned as a Uri) to the
// callback.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Camera only: openCamera keeps the target path and type in shared preferences for
 * handleActivityResult, and the library's gallery and document pickers are absent.
 */
public class EasyImage {
    private static final int TAKE_PICTURE = 0b1101101100 + (1 << 13);
    private static final String PREFS = "pl.aprilapps.easyphotopicker";
    private static final String KEY_PHOTO = "last_photo";
    private static final String KEY_TYPE = "type";

    public enum ImageSource {
        CAMERA
    }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagePicked(File imageFile, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    public static void openCamera(Activity activity, int type) {
        try {
            File dir = new File(activity.getCacheDir(), "EasyImage");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Can't create " + dir);
            }
            File file = File.createTempFile("ipic_", ".jpg", dir);
            prefs(activity).edit().putString(KEY_PHOTO, file.getAbsolutePath()).putInt(KEY_TYPE, type).commit();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(intent, TAKE_PICTURE);
        } catch (IOException e) {
            Log.e("EasyImage", "Can't open the camera", e);
        }
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        // Results with any other request code, such as the library's gallery or document picks,
        // are dropped without any callback.
        if (requestCode != TAKE_PICTURE) {
            return;
        }
        SharedPreferences prefs = prefs(activity);
        int type = prefs.getInt(KEY_TYPE, 0);
        String path = prefs.getString(KEY_PHOTO, null);
        File file = path != null ? new File(path) : null;
        if (resultCode != Activity.RESULT_OK) {
            if (file != null) {
                file.delete();
            }
            callbacks.onCanceled(ImageSource.CAMERA, type);
            return;
        }
        try {
            if (file == null) {
                throw new IOException("No picture was asked for");
            }
            if (file.length() == 0 && data != null && data.getData() != null) {
                try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
                     OutputStream out = new FileOutputStream(file)) {
                    if (in == null) {
                        throw new IOException("Can't read " + data.getData());
                    }
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            if (file.length() == 0) {
                throw new IOException("The camera returned no picture");
            }
            callbacks.onImagePicked(file, ImageSource.CAMERA, type);
        } catch (IOException e) {
            callbacks.onImagePickerError(e, ImageSource.CAMERA, type);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

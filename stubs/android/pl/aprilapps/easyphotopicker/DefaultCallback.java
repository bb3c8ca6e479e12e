// Stand-in for EasyImage 1.x's pl.aprilapps.easyphotopicker.DefaultCallback (not served here): errors are
// logged and a cancel needs nothing, so only onImagePicked is left to the app.
package pl.aprilapps.easyphotopicker;

import android.util.Log;

public abstract class DefaultCallback implements EasyImage.Callbacks {

    @Override
    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
        Log.e("EasyImage", "Picking the image failed", e);
    }

    @Override
    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}

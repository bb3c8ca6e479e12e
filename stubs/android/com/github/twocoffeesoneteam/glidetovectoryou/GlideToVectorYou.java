// Stand-in for GlideToVectorYou's com.github.twocoffeesoneteam.glidetovectoryou.GlideToVectorYou (JitPack
// only, not served here): hands the image on to Glide, which has no SVG decoder, so an SVG Glide can't
// decode leaves the view empty.
package com.github.twocoffeesoneteam.glidetovectoryou;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class GlideToVectorYou {

    public static void justLoadImage(Activity activity, Uri uri, ImageView imageView) {
        Glide.with(activity).load(uri).into(imageView);
    }
}

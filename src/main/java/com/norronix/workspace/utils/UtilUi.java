/*
 * Static helpers for Android screens. One helper makes a text field's hint and helper text trade
 * places as the user types. Others convert between dp and px using the system display density, and
 * run slide, fade and flash animations that also set the view's visibility. The rest read system
 * bar heights and the app version, hide the soft keyboard, check whether an intent can be handled,
 * show an OK-only alert on the UI thread, and map server error codes to localized strings. The
 * class holds no state, and every method works only on the arguments it is given.
 */
package com.norronix.workspace.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.norronix.workspace.R;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.model.CodeError;
import com.norronix.workspace.model.ElementInfo;
import com.norronix.workspace.ui.widgets.MaterialTextInputLayout;

import java.util.List;
import java.util.Locale;

//* Class UtilUi is a class for contains method to handle with the UI (User Interface)
//* Es. change visibility view, show alert dialog etc...
public class UtilUi {

//** UI

    public static void customSwitchMaterial(final EditText editText, final MaterialTextInputLayout textInputLayout) {
        // If getHelperText returns null, toString throws here, the catch swallows it and no
        // listener is attached.
        try {

                // Hint and helper are captured once at setup, so the empty-field branch can
                // restore the originals after the hint has been overwritten; a null hint is stored
                // as an empty string.
                final String hintText = textInputLayout.getHint() == null ? "" : textInputLayout.getHint().toString();
                final String helper = textInputLayout.getHelperText().toString();

                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        try {
                            // Empty text restores the original helper and hint; otherwise the
                            // helper line is hidden and its text becomes the hint. Example: hint
                            // "Name", helper "Full name": typing "A" shows hint "Full name" with
                            // no helper, and clearing the field brings back "Name" and "Full
                            // name".
                            if (s.length() == 0) {
                                textInputLayout.setHelperText(helper);
                                textInputLayout.setHint(hintText);
                            }
                            else {
                                textInputLayout.setHelperText(null);
                                textInputLayout.setHint(helper);
                            }
                        }
                        catch (Exception ex) {
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
        }
        catch (Exception ex) {
        }
    }

    /**
     * Uses the system resources' density rather than an app context, and the cast truncates.
     * Example: 320 dp at density 2.75 gives 880 px.
     */
    public static int dpToPx(int dp) {
        Resources r = Resources.getSystem();
        return (int) (dp * r.getDisplayMetrics().density);
    }

    /**
     * Division then truncation, so 100 px at density 2.75 gives 36.36, returned as 36.
     */
    public static int pxToDp(int px) {
        Resources r = Resources.getSystem();
        return (int) (px / r.getDisplayMetrics().density);
    }

    public static void slideToLeft(View view) {
        // Starts 320 dp to the right of the view's layout position and ends on it. fillAfter keeps
        // that final position, and the view is made visible as soon as the slide starts.
        TranslateAnimation animate = new TranslateAnimation(dpToPx(320), 0, 0, 0);
        animate.setDuration(300);
        animate.setFillAfter(true);
        animate.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(animate);
        view.setVisibility(View.VISIBLE);
    }

    public static void slideToRight(View view) {
        // Moves 320 dp to the right and marks the view GONE right after starting. fillAfter is
        // false, so the offset is not kept once it finishes.
        TranslateAnimation animate = new TranslateAnimation(0, dpToPx(320), 0, 0);
        animate.setDuration(300);
        animate.setFillAfter(false);
        animate.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }

    public static void slideToLeft(View view, int dps) {
        // Same slide-in as the one-argument version, but the start offset is the caller's dps
        // value converted to px.
        TranslateAnimation animate = new TranslateAnimation(dpToPx(dps), 0, 0, 0);
        animate.setDuration(300);
        animate.setFillAfter(true);
        animate.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(animate);
        view.setVisibility(View.VISIBLE);
    }

    public static void slideToRight(View view, int dps) {
        // Same slide-out as the one-argument version, with the caller's distance in dp.
        TranslateAnimation animate = new TranslateAnimation(0, dpToPx(dps), 0, 0);
        animate.setDuration(300);
        animate.setFillAfter(false);
        animate.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }

    public static void slidePagePanelToLeft(View view) {
        // Moves the panel 420 dp to the left of its layout position and hides it;
        // slidePagePanelToRight is the reverse.
        TranslateAnimation animate = new TranslateAnimation(0, -dpToPx(420), 0, 0);
        animate.setDuration(300);
        animate.setFillAfter(false);
        animate.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }

    public static void slidePagePanelToRight(View view) {
        // Enters from 420 dp left of its layout position and keeps the end state, so the panel
        // stays in place once the slide finishes.
        TranslateAnimation animate = new TranslateAnimation(-dpToPx(420), 0, 0, 0);
        animate.setDuration(300);
        animate.setFillAfter(true);
        animate.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(animate);
        view.setVisibility(View.VISIBLE);
    }

    public static void slideMenuToLeft(final View childView) {
        // translationXBy is relative to the current translation, so presetting -320 dp and full
        // transparency makes the animation end exactly at translation 0, fully opaque.
        childView.setTranslationX(-dpToPx(320));
        childView.setAlpha(0f);
        childView.animate()
                .alpha(1f)
                .translationXBy(dpToPx(320))
                .setDuration(200)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Visibility is set only when the animator starts, so the view is already
                        // offset and transparent when it appears.
                        childView.setVisibility(View.VISIBLE);
                    }
                });
    }

    public static void slideMenuToRight(final View childView) {
        // Resetting to translation 0 and opaque gives the relative move a known start and end: it
        // ends at -320 dp.
        childView.setTranslationX(0);
        childView.setAlpha(1f);
        childView.animate()
                .alpha(0f)
                .translationXBy(-dpToPx(320))
                .setDuration(200)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    // setListener replaces any listener set earlier on this view's animator. This
                    // GONE-on-end listener therefore takes the place of the one from
                    // slideMenuToLeft, and the view stays laid out until the fade ends.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        childView.setVisibility(View.GONE);
                    }
                });
    }

    public static void slideToTopPDF(View view, ElementInfo ei) {
        // Acts only on a GONE view, so calling it again on a view already shown does not restart
        // the animation. Apart from the optional log of the element's name, it matches slideToTop.
        if (view.getVisibility() == View.GONE) {

            if (ei != null) {
                Log.d("STATE", ei.getName());
            }

            // Animation translate
            TranslateAnimation animate = new TranslateAnimation(0, 0, dpToPx(64), 0);
            animate.setDuration(350);
            animate.setFillAfter(true);
            animate.setInterpolator(new AccelerateDecelerateInterpolator());
            view.startAnimation(animate);
            view.setVisibility(View.VISIBLE);
            view.requestLayout();
        }
    }

    public static void slideToTop(View view) {
        // Rises from 64 dp below its position over 350 ms. The GONE check keeps repeated calls
        // from replaying the animation.
        if (view.getVisibility() == View.GONE) {

            // Animation translate
            TranslateAnimation animate = new TranslateAnimation(0, 0, dpToPx(64), 0);
            animate.setDuration(350);
            animate.setFillAfter(true);
            animate.setInterpolator(new AccelerateDecelerateInterpolator());
            view.startAnimation(animate);
            view.setVisibility(View.VISIBLE);
            view.requestLayout();
        }
    }

    public static void slideToBottom(View view) {
        // The mirror of slideToTop: it runs only on a visible view, drops it 64 dp and marks it
        // GONE without keeping the offset.
        if (view.getVisibility() == View.VISIBLE) {

            // Animation translate
            TranslateAnimation animate = new TranslateAnimation(0, 0, 0, dpToPx(64));
            animate.setDuration(350);
            animate.setFillAfter(false);
            animate.setInterpolator(new AccelerateDecelerateInterpolator());
            view.startAnimation(animate);
            view.setVisibility(View.GONE);
            view.requestLayout();
        }
    }

    public static void fadeIn(View view) {
        // Null views are ignored. fillAfter keeps the final alpha of 1 after the 150 ms fade.
        if (view != null) {

            // Animation fade in
            AlphaAnimation animate = new AlphaAnimation(0.0f, 1.0f);
            animate.setDuration(150);
            animate.setFillAfter(true);
            animate.setInterpolator(new AccelerateDecelerateInterpolator());
            view.startAnimation(animate);
            view.setVisibility(View.VISIBLE);
            view.requestLayout();
            view.invalidate();
        }
    }

    public static void fadeOut(View view) {
        // Null-safe 150 ms fade to transparent. The view is set GONE immediately, and the alpha is
        // not kept afterwards.
        if (view != null) {

            // Animation fade out
            AlphaAnimation animate = new AlphaAnimation(1.0f, 0.0f);
            animate.setDuration(150);
            animate.setFillAfter(false);
            animate.setInterpolator(new AccelerateDecelerateInterpolator());
            view.startAnimation(animate);
            view.setVisibility(View.GONE);
        }
    }

    public static void flash(final View view) {

        // Animation flash
        AlphaAnimation animate = new AlphaAnimation(0.0f, 1.0f);
        // The flash is two chained 200 ms fades, about 400 ms in all: the view fades in, then the
        // end listener fades it out and hides it.
        animate.setDuration(200);
        animate.setFillAfter(true);
        animate.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(animate);
        view.setVisibility(View.VISIBLE);
        // Attaching the listener after startAnimation still catches the end, because the animation
        // only begins on the view's next draw.
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation animate = new AlphaAnimation(1.0f, 0.0f);
                animate.setDuration(200);
                animate.setFillAfter(false);
                animate.setInterpolator(new AccelerateDecelerateInterpolator());
                view.startAnimation(animate);
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public static int getNavigationHeight(Context context) {
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimen, so a missing status bar or
        // navigation bar height adds nothing. Example: 72 px status bar plus 144 px navigation bar
        // gives 216.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result += context.getResources().getDimensionPixelSize(resourceId);
        }
        resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result += context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns an empty string if the package lookup or formatting throws. Otherwise the result
     * reads "v. " followed by versionName and versionCode in parentheses.
     */
    public static String getVersion(Context context) {
        String result = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = String.format(Locale.getDefault(), "v. %s (%d)", pi.versionName, pi.versionCode);
        }
        catch (Exception ex) {
        }
        return result;
    }

    // Hide keyboard from activity
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        // With nothing focused, a throwaway view is created so there is still an object to ask for
        // a window token.
        if (v == null) {
            v = new View(activity);
        }
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    // Hide keyboard from view
    public static void hideKeyboard(Context context, View v) {
        // Any exception, such as a null view, is swallowed, leaving the keyboard as it was.
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
        catch (Exception ex) {
        }
    }

    public static Point getRealSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point sizeDisplay = new Point();
        display.getSize(sizeDisplay);
        int widthDisplay = sizeDisplay.x;
        // Takes the bar heights and a further 30 dp off the display height, leaving the width
        // unchanged. Example: 1080x1920 display, 216 px of bars, density 3 gives 1920 - 216 - 90 =
        // 1614, so the result is 1080x1614.
        int heightDisplay = sizeDisplay.y - getNavigationHeight(activity);
        heightDisplay -= UtilUi.dpToPx(30);
        return new Point(widthDisplay, heightDisplay);
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits matches to activities that accept the default category; the
        // result is true if at least one matches.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 0);
    }

    public static void showAlert(final Activity activity, final int title, final int message) {
        // A null activity shows nothing. Posting to the UI thread lets the method be called from
        // background threads.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Create an alert
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.ok, null);

                    // Show alert
                    builder.show();
                }
            });
        }
    }

    public static String compareError(CodeError error, Context context) {
        String msg;
        // Codes are compared without regard to case against the three configured constants in
        // order. Any other code falls back to the error's own message, unlocalized.
        if (error.getErrorCode().equalsIgnoreCase(Configuration.CLOSED_MEETING_ERROR)) msg = context.getResources().getString(R.string.closed_meeting_error);
        else if (error.getErrorCode().equalsIgnoreCase(Configuration.INVALID_LICENSE_ERROR)) msg = context.getResources().getString(R.string.invalid_license_error);
        else if (error.getErrorCode().equalsIgnoreCase(Configuration.INVALID_MEETING_ERROR)) msg = context.getResources().getString(R.string.invalid_meeting_error);
        else msg = error.getMessage();
        return msg;
    }
}

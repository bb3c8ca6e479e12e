/*
 * Shared base for the app's screens. On creation it ensures the EBeamSPController singleton
 * exists, keeps the screen on and fades in. Subclasses get Snackbar helpers for errors and
 * messages, plus a progress overlay that blocks touches while the view with id progress is shown.
 * openWhiteboard chains these helpers: it shows progress, waits 2.5 seconds, hides progress,
 * starts WhiteboardActivity and finishes the current screen.
 */
package com.norronix.workspace.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.WindowManager;

import com.jalvelin.ebeam.pen.sdk.EBeamSPController;
import com.norronix.workspace.R;
import com.norronix.workspace.utils.UtilUi;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller is created from the application context only when getInstance returns
        // null, so later activities reuse the first instance.
        if (EBeamSPController.getInstance() == null) EBeamSPController.create(getApplicationContext());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Posts to the UI thread, so network callbacks on other threads can call it; an exception
     * thrown while posting is swallowed.
     */
    protected void showError(final Throwable error) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getWindow().getDecorView() != null) {
                        // A null message still shows, as "Error: null".
                        Snackbar.make(getWindow().getDecorView().getRootView(), "Error: " + error.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    protected void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The whole window ignores touches until hideProgress clears this flag, so every
                // showProgress needs a matching hideProgress or the screen stays untouchable.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                UtilUi.fadeIn(findViewById(R.id.progress));
            }
        });
    }

    protected void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UtilUi.fadeOut(findViewById(R.id.progress));
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });
    }

    protected Context getContext() {
        return getApplicationContext();
    }

    protected void openWhiteboard() {
        showProgress();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Handler is built inside runOnUiThread, so it binds to the main looper. On a
                // thread without a looper, creating it would throw. The 2500 ms delay keeps the
                // progress view up before the switch.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        startActivity(new Intent(BaseActivity.this, WhiteboardActivity.class));
                        finish();
                    }
                }, 2500);
            }
        });
    }

    /**
     * Unlike showError, this does not post to the UI thread itself, so the caller must already be
     * on it; null or empty messages are skipped.
     */
    protected void showMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
        }
    }
}

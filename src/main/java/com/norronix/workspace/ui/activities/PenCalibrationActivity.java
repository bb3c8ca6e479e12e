/*
 * Runs a two-corner pen calibration screen. Pen events from the PenManager listener move a step
 * counter through the top-left and bottom-right markers. updateUIStep turns each change into
 * marker visibility, a flash, the toolbar title or, once step passes 1, the calibration call. The
 * pressing flag pairs each press (status 1) with its release (status 3), while the waiting flag
 * and 500 ms delays drop events between steps. After calibrate starts, the screen closes 1.5
 * seconds later. A successful calibration re-initializes the PenManager with the width and height
 * read from the intent.
 */
package com.norronix.workspace.ui.activities;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norronix.workspace.R;
import com.norronix.workspace.device.EventCalibration;
import com.norronix.workspace.device.EventPen;
import com.norronix.workspace.device.PenManager;
import com.norronix.workspace.utils.UtilUi;

import java.util.Locale;

public class PenCalibrationActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.imageCalibration)
    ImageView imageCalibration;
    @BindView(R.id.marker0)
    ImageView marker0;
    @BindView(R.id.marker2)
    ImageView marker2;

    /**
     * Corner positions come from the realX/realY of the release event at step 0 and step 1, and
     * both are passed to calibrate once step exceeds 1.
     */
    private PointF topLeft;
    private PointF bottomRight;
    private boolean isMagicPen = false;
    private int width, height;

    /**
     * Step is -1 before the start delay ends, 0 for the top-left corner, 1 for the bottom-right
     * corner, and 2 once both corners are recorded, which triggers calibration.
     */
    private int step = -1;
    private boolean pressing = false;
    /**
     * Set on release and cleared by the delayed runnable, so pen events during the 500 ms pause
     * before the next step are ignored.
     */
    private boolean waiting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pen_calibration);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        if (getIntent() != null) {
            width = getIntent().getIntExtra("width", 1920);
            height = getIntent().getIntExtra("height", 1080);
        }
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Picks the pen or marker artwork and title name; any type other than 2 is treated as a
        // marker.
        isMagicPen = PenManager.getInstance().getPenDeviceConnected().getType() == 2;
        imageCalibration.setImageResource(isMagicPen ? R.drawable.image_calibrate_pen : R.drawable.image_calibrate_marker);

        PenManager.getInstance().setEventPenListener(new EventPen() {
            @Override
            public void onPenDraw(int status, float x, float y, float realX, float realY) {
                if (waiting) return;
                if (!pressing) {
                    if (status == 1) { //pen pressed at step X
                        pressing = true;
                        updateUIStep();
                    }
                } else {
                    if (status == 3) { //pen released
                        pressing = false;
                        waiting = true;
                        // The corner for the current step is stored before the delay, so the step
                        // 0 release point becomes topLeft even though step only changes 500 ms
                        // later.
                        if (step == 0) topLeft = new PointF(realX, realY); //save coordinates of top-left corner
                        if (step == 1) bottomRight = new PointF(realX, realY); //save coordinates of bottom-right corner

                        //next step
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                step++;
                                updateUIStep();
                                waiting = false;
                            }
                        }, 500);
                    }
                }
            }

            @Override
            public void onPenInfo(float penBattery, float stationBattery) {
                // Nothing happen here with this device
            }
        });

        //start
        updateUIStep();
        // The updateUIStep call just above runs with step -1, which hides both markers and leaves
        // the title unchanged; this delayed call then shows the first marker.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                step = 0;
                updateUIStep();
            }
        }, 500);
    }

    /**
     * Updates the UI in base to the current step.
     */
    private void updateUIStep() {
        // While a press is held, the current marker only flashes; at step -1 nothing is flashed.
        if (pressing) { //pressing marker
            if (step == 0) UtilUi.flash(marker0);
            if (step == 1) UtilUi.flash(marker2);
        } else { //not pressing marker
            // Reached with step 2 after the second release, so calibration starts and the screen
            // closes whether it succeeds or fails.
            if (step > 1) { //calibration completed
                calibrate();
                waitAndExit();
            } else {
                marker0.setVisibility(step == 0 ? View.VISIBLE : View.INVISIBLE);
                marker2.setVisibility(step == 1 ? View.VISIBLE : View.INVISIBLE);

                if (step >= 0) {
                    String title = String.format(Locale.getDefault(), getString(R.string.calibration_title),
                            getString(isMagicPen ? R.string.magic_pen : R.string.magic_marker), getStringStep());
                    toolbar.setTitle(title);
                    if (step == 0) UtilUi.fadeIn(marker0);
                    if (step == 1) UtilUi.fadeIn(marker2);
                }
            }
        }
    }

    /**
     * Calibrate action with top-left and bottom-right coordinates.
     */
    private void calibrate() {
        PenManager.getInstance().calibrate(getContext(), topLeft, bottomRight, new EventCalibration() {
            @Override
            public void onCompleted() {
                updateTitleEnd(false);
                PenManager.getInstance().initialize(getContext(), width, height);
            }

            @Override
            public void onError() {
                updateTitleEnd(true);
            }
        });
    }

    /**
     * Updates toolbar title at the end of the activity depending on the result.
     *
     * @param error If there is an error.
     */
    private void updateTitleEnd(final boolean error) {
        // Posting through runOnUiThread lets the calibration callbacks change the toolbar from
        // whichever thread invokes them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle(error ? R.string.calibration_failed : R.string.calibration_completed);
            }
        });
    }

    /**
     * Wait and close the activity.
     */
    private void waitAndExit() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 1500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A closing screen drops its listener before the screen below resumes and sets its own.
        if (isFinishing()) PenManager.getInstance().setEventPenListener(null);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow behave like the back button.
        onBackPressed();
        return true;
    }

    //UTILITY
    public String getStringStep() {
        // Step 1 maps to cal_step_2, while step 0 and any other value fall through the default
        // label to cal_step_0.
        String string;
        switch (step) {
            default:
            case 0:
                string = getString(R.string.cal_step_0);
                break;
            case 1:
                string = getString(R.string.cal_step_2);
                break;
        }
        return string;
    }
}

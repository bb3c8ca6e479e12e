/*
 * Connects JoinAMeetingActivity to its layout in the ButterKnife pattern: the constructor finds
 * the toolbar and container for the activity's fields and wires three buttons to scanQrCode,
 * manualSetup and ultrasonicPairing. unbind reverses this and may run only once.
 */
package com.norronix.workspace.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norronix.workspace.R;

public class JoinAMeetingActivity_ViewBinding implements Unbinder {
    /**
     * Held until unbind; null marks the bindings as cleared.
     */
    private JoinAMeetingActivity target;

    /**
     * The button views are kept only so unbind can detach their listeners.
     */
    private View scanQrCodeView;

    private View manualSetupView;

    private View ultrasonicPairingView;

    @UiThread
    public JoinAMeetingActivity_ViewBinding(JoinAMeetingActivity target) {
        // Binds against the window's decor view, so setContentView must have run first.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public JoinAMeetingActivity_ViewBinding(final JoinAMeetingActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the id is missing from the layout; the quoted text names the
        // field or method in that error.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.constraintLayout = Utils.findRequiredViewAsType(source, R.id.container, "field 'constraintLayout'", ConstraintLayout.class);
        view = Utils.findRequiredView(source, R.id.buttonScanQrCode, "method 'scanQrCode'");
        scanQrCodeView = view;
        // The debouncing listener filters out rapid repeat clicks, so one tap does not start the
        // scanner twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.scanQrCode();
            }
        });
        view = Utils.findRequiredView(source, R.id.buttonManualSetup, "method 'manualSetup'");
        manualSetupView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.manualSetup();
            }
        });
        view = Utils.findRequiredView(source, R.id.buttonUltrasonicPairing, "method 'ultrasonicPairing'");
        ultrasonicPairingView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.ultrasonicPairing();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        JoinAMeetingActivity target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.constraintLayout = null;

        scanQrCodeView.setOnClickListener(null);
        scanQrCodeView = null;
        manualSetupView.setOnClickListener(null);
        manualSetupView = null;
        ultrasonicPairingView.setOnClickListener(null);
        ultrasonicPairingView = null;
    }
}

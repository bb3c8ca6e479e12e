/*
 * Fills HostMeetingDialogFragment's view fields by looking up each id in the inflated view and
 * casting it to the expected type, and clears them again on unbind. A missing or wrongly typed
 * view fails at bind time, naming the field in the message.
 */
package com.norronix.workspace.ui.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norronix.workspace.R;

public class HostMeetingDialogFragment_ViewBinding implements Unbinder {
    private HostMeetingDialogFragment target;

    @UiThread
    public HostMeetingDialogFragment_ViewBinding(HostMeetingDialogFragment target, View source) {
        // The target is kept so unbind can null the same fields.
        this.target = target;

        // Lookups run against source, the view passed to ButterKnife.bind, here the inflated
        // fragment layout.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.toggleValue = Utils.findRequiredViewAsType(source, R.id.togglePinValue, "field 'toggleValue'", TextView.class);
        target.urlValue = Utils.findRequiredViewAsType(source, R.id.meetingUrlValue, "field 'urlValue'", TextView.class);
        target.idValue = Utils.findRequiredViewAsType(source, R.id.meetingIdValue, "field 'idValue'", TextView.class);
        target.pinValue = Utils.findRequiredViewAsType(source, R.id.meetingPinValue, "field 'pinValue'", TextView.class);
        target.switchModeratorPin = Utils.findRequiredViewAsType(source, R.id.switchBtn, "field 'switchModeratorPin'", SwitchCompat.class);
        target.shareLink = Utils.findRequiredViewAsType(source, R.id.shareLink, "field 'shareLink'", TextView.class);
        target.createNewMeeting = Utils.findRequiredViewAsType(source, R.id.createNewMeeting, "field 'createNewMeeting'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        HostMeetingDialogFragment target = this.target;
        // A second unbind throws, because the target reference is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields lets the views be released while the fragment object lives on.
        target.toolbar = null;
        target.toggleValue = null;
        target.urlValue = null;
        target.idValue = null;
        target.pinValue = null;
        target.switchModeratorPin = null;
        target.shareLink = null;
        target.createNewMeeting = null;
    }
}

/*
 * Binds the toolbar, the terms switch and the two text fields into NewHostMeetingActivity and
 * attaches the verify and terms click handlers. It writes the activity's fields directly, so those
 * @BindView fields must not be private. unbind clears both the fields and the listeners.
 */
package com.norronix.workspace.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norronix.workspace.R;

public class NewHostMeetingActivity_ViewBinding implements Unbinder {
  private NewHostMeetingActivity target;

  private View verifyView;

  private View termsView;

  @UiThread
  public NewHostMeetingActivity_ViewBinding(NewHostMeetingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NewHostMeetingActivity_ViewBinding(final NewHostMeetingActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws an IllegalStateException if the id is missing or the view is
    // not of the given class, so the layout must contain all four views.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.activity_host_meeting_new_toolbar, "field 'toolbar'", Toolbar.class);
    target.termsSwitch = Utils.findRequiredViewAsType(source, R.id.activity_host_meeting_new_terms_switch, "field 'termsSwitch'", SwitchCompat.class);
    target.emailTied = Utils.findRequiredViewAsType(source, R.id.activity_host_meeting_new_email_tied, "field 'emailTied'", TextInputEditText.class);
    target.nicknameTied = Utils.findRequiredViewAsType(source, R.id.activity_host_meeting_new_nickname_tied, "field 'nicknameTied'", TextInputEditText.class);
    // The view is kept so unbind can remove its listener later.
    view = Utils.findRequiredView(source, R.id.activity_host_meeting_verify, "method 'verifyMail'");
    verifyView = view;
    // Debounced, so rapid repeat taps produce one verifyMail call until the main thread handles
    // the first.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.verifyMail();
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_host_meeting_terms, "method 'goToTerms'");
    termsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToTerms();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    // Copied to a local so the activity's fields can still be cleared after this.target is set to
    // null.
    NewHostMeetingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.termsSwitch = null;
    target.emailTied = null;
    target.nicknameTied = null;

    // Detaching the listeners drops their reference to the activity.
    verifyView.setOnClickListener(null);
    verifyView = null;
    termsView.setOnClickListener(null);
    termsView = null;
  }
}

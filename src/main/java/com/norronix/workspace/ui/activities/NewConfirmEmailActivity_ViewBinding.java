/*
 * Attaches NewConfirmEmailActivity's toolbar field and its two button handlers, checkConfirmation
 * and resendConfirmationEmail, to views under the given root, and unbind reverses it.
 */
package com.norronix.workspace.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norronix.workspace.R;

public class NewConfirmEmailActivity_ViewBinding implements Unbinder {
  private NewConfirmEmailActivity target;

  private View view2131361829;

  private View view2131361852;

  @UiThread
  public NewConfirmEmailActivity_ViewBinding(NewConfirmEmailActivity target) {
    // Defaults the root to the window's decor view, which needs setContentView to have run first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NewConfirmEmailActivity_ViewBinding(final NewConfirmEmailActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.activity_confirm_mail_new_toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.activity_email_confirmed_button, "method 'checkConfirmation'");
    view2131361829 = view;
    // The debouncing listener filters out taps that arrive in quick succession before calling the
    // activity.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.checkConfirmation();
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_send_email_button, "method 'resendConfirmationEmail'");
    view2131361852 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resendConfirmationEmail();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    NewConfirmEmailActivity target = this.target;
    // Clearing target first is what makes a second unbind throw here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;

    view2131361829.setOnClickListener(null);
    view2131361829 = null;
    view2131361852.setOnClickListener(null);
    view2131361852 = null;
  }
}

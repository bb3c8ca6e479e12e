/*
 * Binds the login toolbar, both input layouts and both text fields into NewLoginActivity and
 * attaches the login, sign-up and forgot-password click handlers. ButterKnife.bind finds this
 * class by name during onCreate. unbind undoes every assignment and throws if called twice.
 */
package com.norronix.workspace.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norronix.workspace.R;

public class NewLoginActivity_ViewBinding implements Unbinder {
  private NewLoginActivity target;

  private View loginButtonView;

  private View signUpView;

  private View forgotPasswordView;

  @UiThread
  public NewLoginActivity_ViewBinding(NewLoginActivity target) {
    // Uses the window's decor view as the root for every lookup.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NewLoginActivity_ViewBinding(final NewLoginActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws an IllegalStateException naming the field if the id is missing or the
    // view has another type, so the layout must contain all five views.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.activity_login_new_toolbar, "field 'toolbar'", Toolbar.class);
    target.emailTil = Utils.findRequiredViewAsType(source, R.id.activity_login_new_email_til, "field 'emailTil'", TextInputLayout.class);
    target.passwordTil = Utils.findRequiredViewAsType(source, R.id.activity_login_new_password_til, "field 'passwordTil'", TextInputLayout.class);
    target.emailTied = Utils.findRequiredViewAsType(source, R.id.activity_login_new_email_tied, "field 'emailTied'", TextInputEditText.class);
    target.passwordTied = Utils.findRequiredViewAsType(source, R.id.activity_login_new_password_tied, "field 'passwordTied'", TextInputEditText.class);
    // The button view is kept so unbind can remove its listener.
    view = Utils.findRequiredView(source, R.id.activity_login_button, "method 'attemptLogin'");
    loginButtonView = view;
    // Debounced, so rapid repeat taps give one attemptLogin call until the main thread handles the
    // first, which keeps a quick double tap from sending two login requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.attemptLogin();
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_login_sign_up, "method 'goToSignUp'");
    signUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToSignUp();
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_login_forgot_password, "method 'goToForgetPassword'");
    forgotPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToForgetPassword();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    // Copied to a local so the activity's fields can still be nulled after this.target is cleared.
    NewLoginActivity target = this.target;
    // Clearing target on the first call makes any second unbind fail here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.emailTil = null;
    target.passwordTil = null;
    target.emailTied = null;
    target.passwordTied = null;

    // Removing each listener drops its reference to the activity.
    loginButtonView.setOnClickListener(null);
    loginButtonView = null;
    signUpView.setOnClickListener(null);
    signUpView = null;
    forgotPasswordView.setOnClickListener(null);
    forgotPasswordView = null;
  }
}

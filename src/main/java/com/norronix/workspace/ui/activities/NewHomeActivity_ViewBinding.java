/*
 * Wires the four home-screen buttons to their click methods on NewHomeActivity;
 * ButterKnife.bind(activity) looks this class up by name and calls its two-argument constructor.
 * The button views are kept only so unbind can detach their listeners.
 */
package com.norronix.workspace.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norronix.workspace.R;

public class NewHomeActivity_ViewBinding implements Unbinder {
  private NewHomeActivity target;

  private View joinMeetingView;

  private View loginView;

  private View hostMeetingView;

  private View signUpView;

  @UiThread
  public NewHomeActivity_ViewBinding(NewHomeActivity target) {
    // Uses the window's decor view as the root for every view lookup.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NewHomeActivity_ViewBinding(final NewHomeActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws an IllegalStateException, with the method named in its message, if
    // the layout lacks this id.
    view = Utils.findRequiredView(source, R.id.buttonJoinMeeting, "method 'goToJoinMeeting'");
    joinMeetingView = view;
    // The debouncing listener drops repeat clicks that arrive before the main thread has handled
    // the first one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToJoinMeeting();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonLogin, "method 'goToLogin'");
    loginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToLogin();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonHostMeeting, "method 'goToHostMeeting'");
    hostMeetingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToHostMeeting();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonSignUp, "method 'goToSignUp'");
    signUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToSignUp();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    // A second unbind fails here because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Removing each listener drops its reference to the activity.
    joinMeetingView.setOnClickListener(null);
    joinMeetingView = null;
    loginView.setOnClickListener(null);
    loginView = null;
    hostMeetingView.setOnClickListener(null);
    hostMeetingView = null;
    signUpView.setOnClickListener(null);
    signUpView = null;
  }
}

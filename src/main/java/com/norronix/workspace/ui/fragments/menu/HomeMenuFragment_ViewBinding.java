/*
 * Binds HomeMenuFragment to its inflated layout. The constructor looks up five views by id, stores
 * three of them in the fragment's fields, and attaches debouncing click listeners that call the
 * matching handlers. Every view is also kept here so that unbind can detach its listener and
 * release it. Unbind can run only once after construction.
 */
package com.norronix.workspace.ui.fragments.menu;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norronix.workspace.R;

public class HomeMenuFragment_ViewBinding implements Unbinder {
  private HomeMenuFragment target;

  private View hostMeetingView;

  private View myMeetingsView;

  private View settingsView;

  private View joinMeetingView;

  private View magicToolsView;

  @UiThread
  public HomeMenuFragment_ViewBinding(final HomeMenuFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent from the layout; the description string names
    // the field and method in that error.
    view = Utils.findRequiredView(source, R.id.hostMeeting, "field 'hostMeetingLayout' and method 'login'");
    target.hostMeetingLayout = view;
    hostMeetingView = view;
    // DebouncingOnClickListener drops further clicks until the current one has been handled, so a
    // double tap does not start login twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.login();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonMyMeetings, "field 'myMeetingsLayout' and method 'buttonMyMeetings'");
    target.myMeetingsLayout = view;
    myMeetingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonMyMeetings();
      }
    });
    view = Utils.findRequiredView(source, R.id.fragment_home_settings_button, "field 'settingsButton'");
    target.settingsButton = view;
    settingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonSettings();
      }
    });
    // The join and external-page views have no fragment field and are kept here only so their
    // listeners can be removed.
    view = Utils.findRequiredView(source, R.id.buttonJoinAMeeting, "method 'buttonJoinAMeeting'");
    joinMeetingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonJoinAMeeting();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonMagicTools, "method 'buttonMagicTools'");
    magicToolsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonMagicTools();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeMenuFragment target = this.target;
    // Clearing target first makes a second unbind throw instead of running on fields that are
    // already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.hostMeetingLayout = null;
    target.myMeetingsLayout = null;
    target.settingsButton = null;

    hostMeetingView.setOnClickListener(null);
    hostMeetingView = null;
    myMeetingsView.setOnClickListener(null);
    myMeetingsView = null;
    settingsView.setOnClickListener(null);
    settingsView = null;
    joinMeetingView.setOnClickListener(null);
    joinMeetingView = null;
    magicToolsView.setOnClickListener(null);
    magicToolsView = null;
  }
}

/*
 * Binds the settings menu fragment's views and click handlers from an inflated layout, and
 * releases them again. The constructor looks up each required view in source, casts it and assigns
 * it to a field on the fragment. Three views also get debounced click listeners that call matching
 * fragment methods. Those three views are kept in this object so that unbind can detach their
 * listeners after clearing the fragment's fields. unbind may run only once per binding, after
 * construction.
 */
package com.norronix.workspace.ui.fragments.menu;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norronix.workspace.R;
import com.norronix.workspace.ui.widgets.MaterialTextInputLayout;

public class SettingsMenuFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being bound. unbind sets it to null, which is how a second unbind call is detected.
   */
  private SettingsMenuFragment target;

  /**
   * Held only so that unbind can remove this view's click listener. The fragment has its own field
   * for the same view.
   */
  private View viewDisconnectMagicPen;

  private View viewCalibrateMagicPen;

  private View viewConnectMagicTools;

  @UiThread
  public SettingsMenuFragment_ViewBinding(final SettingsMenuFragment target, View source) {
    this.target = target;

    // Reused for the three clickable views, each needed both as a field value and as a listener
    // target.
    View view;
    // Each lookup fails with an exception naming the field if the id is absent or the view has
    // another type, so the layout must contain every id bound below.
    target.editName = Utils.findRequiredViewAsType(source, R.id.editName, "field 'editName'", EditText.class);
    target.editEmail = Utils.findRequiredViewAsType(source, R.id.editEmail, "field 'editEmail'", EditText.class);
    target.textInputLayoutName = Utils.findRequiredViewAsType(source, R.id.textInputLayoutName, "field 'textInputLayoutName'", MaterialTextInputLayout.class);
    target.textInputLayoutEmail = Utils.findRequiredViewAsType(source, R.id.textInputLayoutEmail, "field 'textInputLayoutEmail'", MaterialTextInputLayout.class);
    target.panelSettingConnect = Utils.findRequiredView(source, R.id.panelSettingConnect, "field 'panelSettingConnect'");
    target.panelSettingConnected = Utils.findRequiredView(source, R.id.panelSettingConnected, "field 'panelSettingConnected'");
    target.textPenBattery = Utils.findRequiredViewAsType(source, R.id.textPenBattery, "field 'textPenBattery'", TextView.class);
    target.textBaseBattery = Utils.findRequiredViewAsType(source, R.id.textBaseBattery, "field 'textBaseBattery'", TextView.class);
    view = Utils.findRequiredView(source, R.id.buttonDisconnectMagicPen, "field 'buttonDisconnectMagicPen' and method 'buttonDisconnectMagicPen'");
    target.buttonDisconnectMagicPen = Utils.castView(view, R.id.buttonDisconnectMagicPen, "field 'buttonDisconnectMagicPen'", TextView.class);
    this.viewDisconnectMagicPen = view;
    // The debouncing listener ignores a click that arrives while an earlier one is still pending
    // in the same frame, so a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.buttonDisconnectMagicPen();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonCalibrateMagicPen, "field 'buttonCalibrateMagicPen' and method 'buttonCalibrateMagicPen'");
    target.buttonCalibrateMagicPen = Utils.castView(view, R.id.buttonCalibrateMagicPen, "field 'buttonCalibrateMagicPen'", TextView.class);
    this.viewCalibrateMagicPen = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.buttonCalibrateMagicPen();
      }
    });
    target.versionTv = Utils.findRequiredViewAsType(source, R.id.versionTv, "field 'versionTv'", TextView.class);
    target.switchPairing = Utils.findRequiredViewAsType(source, R.id.switchUltrasonicPairing, "field 'switchPairing'", SwitchCompat.class);
    // This button is only wired to a click method; no field on the fragment receives it.
    view = Utils.findRequiredView(source, R.id.buttonConnectMagicTools, "method 'buttonConnectMagicTools'");
    this.viewConnectMagicTools = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.buttonConnectMagicTools();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsMenuFragment target = this.target;
    // A second call fails here instead of clearing fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editName = null;
    target.editEmail = null;
    target.textInputLayoutName = null;
    target.textInputLayoutEmail = null;
    target.panelSettingConnect = null;
    target.panelSettingConnected = null;
    target.textPenBattery = null;
    target.textBaseBattery = null;
    target.buttonDisconnectMagicPen = null;
    target.buttonCalibrateMagicPen = null;
    target.versionTv = null;
    target.switchPairing = null;

    // Listeners are removed so the views no longer hold the anonymous listeners, which refer to
    // the fragment.
    viewDisconnectMagicPen.setOnClickListener(null);
    viewDisconnectMagicPen = null;
    viewCalibrateMagicPen.setOnClickListener(null);
    viewCalibrateMagicPen = null;
    viewConnectMagicTools.setOnClickListener(null);
    viewConnectMagicTools = null;
  }
}

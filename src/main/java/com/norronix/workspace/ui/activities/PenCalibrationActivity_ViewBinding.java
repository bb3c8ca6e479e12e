/*
 * ButterKnife view binding for PenCalibrationActivity: the constructor looks up four views in a
 * source view and assigns them to the activity's fields, and unbind clears them again.
 */
package com.norronix.workspace.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norronix.workspace.R;

public class PenCalibrationActivity_ViewBinding implements Unbinder {
  private PenCalibrationActivity target;

  @UiThread
  public PenCalibrationActivity_ViewBinding(PenCalibrationActivity target) {
    // With no source given, views are looked up in the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PenCalibrationActivity_ViewBinding(PenCalibrationActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is absent or the view has another type, and the
    // quoted field name goes into that error.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.imageCalibration = Utils.findRequiredViewAsType(source, R.id.imageCalibration, "field 'imageCalibration'", ImageView.class);
    target.marker0 = Utils.findRequiredViewAsType(source, R.id.marker0, "field 'marker0'", ImageView.class);
    target.marker2 = Utils.findRequiredViewAsType(source, R.id.marker2, "field 'marker2'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PenCalibrationActivity target = this.target;
    // Clearing target first makes a second unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.imageCalibration = null;
    target.marker0 = null;
    target.marker2 = null;
  }
}

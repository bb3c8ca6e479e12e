/*
 * Connects ManualSetupActivity's annotated fields and click handlers to the views of its layout,
 * and undoes that in unbind. The constructor looks up each required view under the given root and
 * assigns it to the matching field. It also sets debouncing click listeners on the history and
 * submit buttons that call buttonHistory() and submit(). The two clickable views are kept so that
 * unbind can remove their listeners after clearing the activity's references.
 */
package com.norronix.workspace.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norronix.workspace.R;
import com.norronix.workspace.ui.widgets.MaterialTextInputLayout;

public class ManualSetupActivity_ViewBinding implements Unbinder {
  private ManualSetupActivity target;

  /**
   * Kept only so unbind can detach the history button's listener.
   */
  private View view2131361887;

  /**
   * Kept only so unbind can detach the submit button's listener.
   */
  private View view2131361913;

  @UiThread
  public ManualSetupActivity_ViewBinding(ManualSetupActivity target) {
    // Uses the window's decor view as the root, so the layout must already be set;
    // ManualSetupActivity calls setContentView before ButterKnife.bind.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ManualSetupActivity_ViewBinding(final ManualSetupActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is absent or the view has another type, and the quoted text
    // names the field in that error.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.editUrl = Utils.findRequiredViewAsType(source, R.id.editUrl, "field 'editUrl'", EditText.class);
    target.textInputLayoutUrl = Utils.findRequiredViewAsType(source, R.id.textInputLayoutUrl, "field 'textInputLayoutUrl'", MaterialTextInputLayout.class);
    target.editMeetingId = Utils.findRequiredViewAsType(source, R.id.editMeetingId, "field 'editMeetingId'", EditText.class);
    target.textInputLayoutMeetingId = Utils.findRequiredViewAsType(source, R.id.textInputLayoutMeetingId, "field 'textInputLayoutMeetingId'", MaterialTextInputLayout.class);
    target.editPin = Utils.findRequiredViewAsType(source, R.id.editPin, "field 'editPin'", EditText.class);
    target.textInputLayoutPin = Utils.findRequiredViewAsType(source, R.id.textInputLayoutPin, "field 'textInputLayoutPin'", MaterialTextInputLayout.class);
    // Looked up as a plain View first, because it both fills a field and gets a listener.
    view = Utils.findRequiredView(source, R.id.buttonHistory, "field 'buttonHistory' and method 'buttonHistory'");
    target.buttonHistory = Utils.castView(view, R.id.buttonHistory, "field 'buttonHistory'", TextView.class);
    view2131361887 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonHistory();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonSubmit, "method 'submit'");
    view2131361913 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submit();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ManualSetupActivity target = this.target;
    // A second unbind fails here, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.editUrl = null;
    target.textInputLayoutUrl = null;
    target.editMeetingId = null;
    target.textInputLayoutMeetingId = null;
    target.editPin = null;
    target.textInputLayoutPin = null;
    target.buttonHistory = null;

    view2131361887.setOnClickListener(null);
    view2131361887 = null;
    view2131361913.setOnClickListener(null);
    view2131361913 = null;
  }
}

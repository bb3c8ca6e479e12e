/*
 * Binds the three view fields of a PagesAdapter.PageViewHolder to views looked up by id in the row
 * passed in, and nulls them again on unbind. Utils.findRequiredViewAsType throws when a view is
 * missing or has the wrong type, and the quoted field name goes into the message.
 */
package com.norronix.workspace.ui.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norronix.workspace.R;

public class PagesAdapter$PageViewHolder_ViewBinding implements Unbinder {
  private PagesAdapter.PageViewHolder target;

  @UiThread
  public PagesAdapter$PageViewHolder_ViewBinding(PagesAdapter.PageViewHolder target, View source) {
    this.target = target;

    target.pageContainer = Utils.findRequiredViewAsType(source, R.id.item_page_container, "field 'pageContainer'", RelativeLayout.class);
    target.pageImage = Utils.findRequiredViewAsType(source, R.id.item_page_image, "field 'pageImage'", ImageView.class);
    target.pageSelectedIcon = Utils.findRequiredViewAsType(source, R.id.item_page_selected_icon, "field 'pageSelectedIcon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PagesAdapter.PageViewHolder target = this.target;
    // Target is cleared before the fields are, so a second unbind call hits this check and throws
    // instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pageContainer = null;
    target.pageImage = null;
    target.pageSelectedIcon = null;
  }
}

package com.norronix.workspace.ui.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norronix.workspace.R;
import com.norronix.workspace.ui.widgets.MaterialTextInputLayout;

public class LoginDialogFragment_ViewBinding implements Unbinder {
    private LoginDialogFragment target;

    @UiThread
    public LoginDialogFragment_ViewBinding(LoginDialogFragment target, View source) {
        this.target = target;

        target.editUserName = Utils.findRequiredViewAsType(source, R.id.editUserName, "field 'editUserName'", EditText.class);
        target.editPassword = Utils.findRequiredViewAsType(source, R.id.editPassword, "field 'editPassword'", EditText.class);
        target.editUrl = Utils.findRequiredViewAsType(source, R.id.editUrl, "field 'editUrl'", EditText.class);
        target.textInputLayoutUrl = Utils.findRequiredViewAsType(source, R.id.textInputLayoutUrl, "field 'textInputLayoutUrl'", MaterialTextInputLayout.class);
        target.textInputLayoutUsername = Utils.findRequiredViewAsType(source, R.id.textInputLayoutUserName, "field 'textInputLayoutUsername'", MaterialTextInputLayout.class);
        target.textInputLayoutPassword = Utils.findRequiredViewAsType(source, R.id.textInputLayoutPassword, "field 'textInputLayoutPassword'", MaterialTextInputLayout.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        LoginDialogFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.editUserName = null;
        target.editPassword = null;
        target.editUrl = null;
        target.textInputLayoutUrl = null;
        target.textInputLayoutUsername = null;
        target.textInputLayoutPassword = null;
        target.toolbar = null;
    }
}

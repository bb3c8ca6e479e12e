package com.norronix.workspace.ui.widgets;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;

/**
 * The app's text input layout: a TextInputLayout with hint, helper text and error, used by
 * UtilUi.customSwitchMaterial.
 */
public class MaterialTextInputLayout extends TextInputLayout {

    public MaterialTextInputLayout(Context context) {
        super(context);
    }

    public MaterialTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

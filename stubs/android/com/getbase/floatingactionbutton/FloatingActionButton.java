// Stand-in for the forked com.getbase.floatingactionbutton.FloatingActionButton (the served 1.10.1 lacks
// the fork's FloatingActionsMenu.setIconPlus): a plain ImageButton, the menu's main button and its items.
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

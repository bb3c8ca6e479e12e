// Stand-in for the forked com.getbase.floatingactionbutton.FloatingActionsMenu (the served 1.10.1 lacks
// setIconPlus): a vertical group with its main button at the bottom; tapping it, toggle(), expand() and
// collapse() show or hide the other child buttons; setIconPlus() sets the main button's icon. No animation.
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class FloatingActionsMenu extends LinearLayout {
    private final FloatingActionButton mainButton;
    private boolean expanded;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
        mainButton = new FloatingActionButton(context);
        mainButton.setOnClickListener(v -> toggle());
        addView(mainButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bringChildToFront(mainButton);
        showItems();
    }

    public void setIconPlus(int resId) {
        mainButton.setImageResource(resId);
    }

    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    public void expand() {
        expanded = true;
        showItems();
    }

    public void collapse() {
        expanded = false;
        showItems();
    }

    public boolean isExpanded() {
        return expanded;
    }

    private void showItems() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mainButton) {
                child.setVisibility(expanded ? VISIBLE : GONE);
            }
        }
    }
}

/*
 * Shows a themed alert dialog holding one full-width EditText prefilled with the given text.
 * Confirm hides the keyboard and hands the edited text to the OnEditText callback, while Cancel
 * hides the keyboard and dismisses without calling it.
 */
package com.norronix.workspace.ui.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.norronix.workspace.R;
import com.norronix.workspace.utils.UtilUi;

public class DialogEditText {

    public void show(Context context, String title, OnEditText onEditText) {
        // The theme wrapper styles only the dialog frame; the EditText is built from the plain
        // context passed in.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.AlertDialogCustom));
        final EditText input = new EditText(context);
        input.setText(title);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        alertDialog.setView(input);
        alertDialog.setPositiveButton(R.string.confirm,
                (dialog, which) -> {
                    UtilUi.hideKeyboard(context, input);
                    // An empty field still reaches the callback, as an empty string.
                    onEditText.onComplete(input.getText().toString());
                });
        alertDialog.setNegativeButton(R.string.cancel,
                (dialog, which) -> {
                    UtilUi.hideKeyboard(context, input);
                    dialog.dismiss();
                });
        alertDialog.show();
    }

    public interface OnEditText {
        void onComplete(String title);
    }
}

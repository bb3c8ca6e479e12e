package com.norronix.workspace.ui.dialog;

import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Base of the app's support dialogs, with a message helper.
 */
public class BaseDialogFragment extends AppCompatDialogFragment {

    /**
     * Shows the message over the dialog, or as a toast when the dialog has no view.
     */
    protected void showError(String message) {
        if (TextUtils.isEmpty(message)) return;
        if (getView() != null) {
            Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
        } else if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }
}

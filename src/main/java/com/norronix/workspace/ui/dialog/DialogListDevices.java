package com.norronix.workspace.ui.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

import com.norronix.workspace.R;
import com.norronix.workspace.device.PenDevice;

import java.util.List;

/**
 * Lists the pens found by the scan by name; picking one passes it to the callback, Rescan asks for
 * a new scan, Cancel just closes.
 */
public class DialogListDevices {

    public void show(Context context, List<PenDevice> devices, EventDialogListDevices eventDialogListDevices) {
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getName();
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.AlertDialogCustom));
        alertDialog.setTitle(R.string.magic_pen);
        alertDialog.setItems(names,
                (dialog, which) -> eventDialogListDevices.onSelectedDevice(devices.get(which)));
        alertDialog.setPositiveButton(R.string.rescan,
                (dialog, which) -> eventDialogListDevices.onRescan());
        alertDialog.setNegativeButton(R.string.cancel,
                (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    public interface EventDialogListDevices {
        void onRescan();

        void onSelectedDevice(PenDevice penDevice);
    }
}

package com.norronix.workspace.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

import com.norronix.workspace.R;
import com.norronix.workspace.ui.activities.HomeToolbarManager;

/**
 * Base of the home menu screens: drives the shared toolbar through the HomeToolbarManager and
 * shows a progress dialog; both progress calls may come from any thread.
 */
public class BaseFragment extends Fragment {

    private HomeToolbarManager homeToolbarManager;
    private ProgressDialog progressDialog;

    public void setHomeToolbarManager(HomeToolbarManager homeToolbarManager) {
        this.homeToolbarManager = homeToolbarManager;
    }

    public HomeToolbarManager getHomeToolbarManager() {
        return homeToolbarManager;
    }

    protected void showToolbar() {
        if (homeToolbarManager != null) homeToolbarManager.showToolbar();
    }

    protected void hideToolbar() {
        if (homeToolbarManager != null) homeToolbarManager.hideToolbar();
    }

    protected void setToolbarDrawerIndicator() {
        if (homeToolbarManager != null) homeToolbarManager.setDrawerIndicator();
    }

    protected void setToolbarBackIndicator() {
        if (homeToolbarManager != null) homeToolbarManager.setBackIndicator();
    }

    protected void showProgress() {
        final Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity, R.style.DialogStyle);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setTitle(activity.getString(R.string.loading));
                progressDialog.setCancelable(false);
            }
            if (!activity.isFinishing()) progressDialog.show();
        });
    }

    protected void hideProgress() {
        final Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        });
    }
}

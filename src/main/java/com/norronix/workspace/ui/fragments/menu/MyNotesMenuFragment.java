/*
 * Builds the menu screen that opens the whiteboard with no meeting. onCreateView inflates the
 * layout, sets up the toolbar and wires the open button to openNotes, which starts
 * WhiteboardActivity with the OFFLINE extra set to true.
 */
package com.norronix.workspace.ui.fragments.menu;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norronix.workspace.BuildConfig;
import com.norronix.workspace.R;
import com.norronix.workspace.ui.activities.WhiteboardActivity;
import com.norronix.workspace.ui.fragments.BaseFragment;

/**
 * My notes: opens the whiteboard offline, with no meeting.
 */
public class MyNotesMenuFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_my_notes_menu, null);

        showToolbar();
        // The build flag picks the toolbar's left icon: the drawer icon when the home screen shows
        // a navigation bar, a back arrow otherwise.
        if (BuildConfig.home_show_nav_bar) {
            setToolbarDrawerIndicator();
        } else {
            setToolbarBackIndicator();
        }

        view.findViewById(R.id.buttonOpenNotes).setOnClickListener(v -> openNotes());
        return view;
    }

    private void openNotes() {
        // With no host activity there is no Context to build the Intent from, so the click then
        // does nothing.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), WhiteboardActivity.class);
            intent.putExtra(WhiteboardActivity.OFFLINE, true);
            startActivity(intent);
        }
    }
}

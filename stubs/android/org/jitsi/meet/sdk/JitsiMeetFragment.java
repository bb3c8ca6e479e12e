// Stand-in for the Jitsi Meet SDK's org.jitsi.meet.sdk.JitsiMeetFragment (SDK not served here): a
// support-library Fragment whose view is a JitsiMeetView.
package org.jitsi.meet.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class JitsiMeetFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new JitsiMeetView(getActivity());
    }

    public JitsiMeetView getJitsiView() {
        return (JitsiMeetView) getView();
    }
}

// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection (2.8/2.9 are not served).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public class AdaptiveTrackSelection {

    public static final class Factory implements TrackSelection.Factory {
        private final BandwidthMeter bandwidthMeter;

        /**
         * Only keeps the meter; it builds no track selections.
         */
        public Factory(BandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }
    }
}

// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.source.MediaSource (2.8/2.9 are not served).
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
    /** Stand-in only: opens the media as far as the player's state needs it; throws if it can't be had. */
    void open() throws IOException;
}

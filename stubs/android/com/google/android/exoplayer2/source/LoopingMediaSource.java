// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.source.LoopingMediaSource (2.8/2.9 are not served).
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class LoopingMediaSource implements MediaSource {
    private final MediaSource childSource;

    public LoopingMediaSource(MediaSource childSource) {
        this.childSource = childSource;
    }

    @Override
    public void open() throws IOException {
        // Only opens the child; ExoPlayer's version replays it endlessly.
        childSource.open();
    }
}

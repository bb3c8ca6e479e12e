// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.ExoPlayer (2.8/2.9 are not served).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {
    void prepare(MediaSource mediaSource);
}

// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.extractor.DefaultExtractorsFactory (2.8/2.9 are not served).
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}

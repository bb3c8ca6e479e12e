// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.upstream.DataSource (2.8/2.9 are not served); open() takes the Uri
// where the real one takes a DataSpec.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    /** Opens the Uri and returns the length of its content (-1 if unknown); throws if it can't be read. */
    long open(Uri uri) throws IOException;

    void close();
}

// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory (2.8/2.9 are not served): its
// data sources make the GET request with the user agent, timeouts and default request properties.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    private final Map<String, String> requestProperties = new HashMap<>();

    /**
     * The transfer listener is ignored.
     */
    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener, int connectTimeoutMillis,
                                        int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    public void setDefaultRequestProperty(String name, String value) {
        requestProperties.put(name, value);
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private HttpURLConnection connection;

            @Override
            public long open(Uri uri) throws IOException {
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(connectTimeoutMillis);
                connection.setReadTimeout(readTimeoutMillis);
                // With false no redirect is followed, and with true HttpURLConnection follows only
                // same-protocol ones; ExoPlayer's source follows same-protocol redirects either
                // way, and cross-protocol ones too when the flag is set.
                connection.setInstanceFollowRedirects(allowCrossProtocolRedirects);
                connection.setRequestProperty("User-Agent", userAgent);
                for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                    connection.setRequestProperty(property.getKey(), property.getValue());
                }
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException("Response code: " + code);
                }
                return connection.getContentLengthLong();
            }

            @Override
            public void close() {
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
        };
    }
}

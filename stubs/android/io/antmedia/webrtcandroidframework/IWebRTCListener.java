// Stand-in for antmedia's io.antmedia.webrtcandroidframework.IWebRTCListener (the old API; not served here).
package io.antmedia.webrtcandroidframework;

import de.tavendo.autobahn.WebSocket;

public interface IWebRTCListener {
    void onDisconnected();

    void onPublishFinished();

    void onPlayFinished();

    void onPublishStarted();

    void onPlayStarted();

    void noStreamExistsToPlay();

    void onError(String description);

    void onSignalChannelClosed(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code);

    void onConnected();

    void onSurfaceInitialized();
}

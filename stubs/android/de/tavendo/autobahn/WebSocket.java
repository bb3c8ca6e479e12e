// Stand-in for autobahn's de.tavendo.autobahn.WebSocket (the old Android client bundled with antmedia's
// WebRTC framework; not served here): only the close-notification type the app's listeners receive.
package de.tavendo.autobahn;

public interface WebSocket {

    interface WebSocketConnectionObserver {

        enum WebSocketCloseNotification {
            NORMAL, CANNOT_CONNECT, CONNECTION_LOST, PROTOCOL_ERROR, INTERNAL_ERROR, SERVER_ERROR, RECONNECT
        }
    }
}

// Stand-in for the Chirp SDK's ConnectEventListener (the licensed SDK is not available here).
package io.chirp.connect.interfaces

/** Events of the SDK: payloads sent and received, state and system volume changes. */
interface ConnectEventListener {
    fun onSent(payload: ByteArray, channel: Int)
    fun onSending(payload: ByteArray, channel: Int)
    fun onReceived(payload: ByteArray?, channel: Int)
    fun onReceiving(channel: Int)
    fun onStateChanged(oldState: Int, newState: Int)
    fun onSystemVolumeChanged(oldVolume: Float, newVolume: Float)
}

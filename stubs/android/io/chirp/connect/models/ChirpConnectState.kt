// Stand-in for the Chirp SDK's ChirpConnectState (the licensed SDK is not available here).
package io.chirp.connect.models

/** The SDK's states, with the numeric code the engine reports. */
enum class ChirpConnectState(val code: Int) {
    CHIRP_CONNECT_STATE_NOT_CREATED(0),
    CHIRP_CONNECT_STATE_STOPPED(1),
    CHIRP_CONNECT_STATE_PAUSED(2),
    CHIRP_CONNECT_STATE_RUNNING(3),
    CHIRP_CONNECT_STATE_SENDING(4),
    CHIRP_CONNECT_STATE_RECEIVING(5);

    companion object {
        fun fromByte(code: Int): ChirpConnectState? = values().firstOrNull { it.code == code }
    }
}

// Stand-in for the Chirp SDK's ChirpErrorCode (the licensed SDK is not available here).
package io.chirp.connect.models

/** The SDK's error codes (0 = no error) with their messages. */
enum class ChirpErrorCode(val code: Int, val description: String) {
    CHIRP_CONNECT_OK(0, "No error"),
    CHIRP_CONNECT_NOT_INITIALISED(1, "The SDK is not initialised"),
    CHIRP_CONNECT_ALREADY_RUNNING(2, "The SDK is already running"),
    CHIRP_CONNECT_AUDIO_IO_ERROR(3, "Audio input/output error"),
    CHIRP_CONNECT_INVALID_VOLUME(4, "Invalid volume"),
    CHIRP_CONNECT_ACCOUNT_DISABLED(5, "The account is disabled"),
    CHIRP_CONNECT_INVALID_CONFIG(6, "Invalid config: no licensed engine accepts it");

    companion object {
        fun fromCode(code: Int): ChirpErrorCode? = values().firstOrNull { it.code == code }
    }
}

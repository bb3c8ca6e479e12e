// Stand-in for the Chirp SDK's ChirpError (the licensed SDK is not available here).
package io.chirp.connect.models

/** Result of an SDK call: code 0 is success, any other code an error with its message. */
class ChirpError(val code: Int, val message: String) {
    constructor(code: Int) : this(code, ChirpErrorCode.fromCode(code)?.description ?: "Unknown error $code")
    constructor(errorCode: ChirpErrorCode) : this(errorCode.code, errorCode.description)
    constructor(errorCode: ChirpErrorCode, message: String) : this(errorCode.code, message)

    override fun toString(): String = "ChirpError($code, $message)"
}

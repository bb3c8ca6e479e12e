// Stand-in for the Chirp SDK's ConnectSetConfigListener (the licensed SDK is not available here).
package io.chirp.connect.interfaces

import io.chirp.connect.models.ChirpError

/** Outcome of a config requested from the network. */
interface ConnectSetConfigListener {
    fun onSuccess()
    fun onError(error: ChirpError)
}

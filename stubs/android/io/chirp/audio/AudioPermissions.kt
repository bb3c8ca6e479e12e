// Stand-in for the Chirp SDK's AudioPermissions (the licensed SDK is not available here).
package io.chirp.audio

import android.content.Context

object AudioPermissions {
    @JvmStatic
    fun hasRecordPermission(context: Context): Boolean = AudioConfig.hasRecordPermission(context)
}

// Stand-in for the Chirp SDK's AudioTrackConfig (the licensed SDK is not available here).
package io.chirp.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

/** Speaker settings: 16-bit mono PCM media stream at [sampleRate]. */
class AudioTrackConfig(val sampleRate: Int) {
    val contentType = AudioAttributes.CONTENT_TYPE_MUSIC
    val usage = AudioAttributes.USAGE_MEDIA
    val streamType = AudioManager.STREAM_MUSIC
    val encoding = AudioFormat.ENCODING_PCM_16BIT
    val channelMask = AudioFormat.CHANNEL_OUT_MONO

    /** Bytes of one chunk the engine works on: 1024 samples of 2 bytes. */
    fun chunkSize(): Int = 1024 * 2

    fun bufferSize(): Int =
        maxOf(AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding), chunkSize() * 4)
}

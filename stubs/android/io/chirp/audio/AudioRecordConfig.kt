// Stand-in for the Chirp SDK's AudioRecordConfig (the licensed SDK is not available here).
package io.chirp.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/** Microphone settings: 16-bit mono PCM at [sampleRate]. */
class AudioRecordConfig(val sampleRate: Int) {
    val audioSource = MediaRecorder.AudioSource.MIC
    val channelConfig = AudioFormat.CHANNEL_IN_MONO
    val audioFormat = AudioFormat.ENCODING_PCM_16BIT

    /** Bytes of one frame the engine works on: 1024 samples of 2 bytes. */
    fun frameSize(): Int = 1024 * 2

    fun bufferSize(): Int =
        maxOf(AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat), frameSize() * 4)
}

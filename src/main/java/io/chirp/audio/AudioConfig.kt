/*
 * Helpers for audio capture: picking a recording rate the device supports, wrapping a lambda as a
 * record position listener, and checking the microphone permission.
 */
package io.chirp.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Build

object AudioConfig {

    @JvmStatic
    fun findSampleRate(): Int {
        // Rates are tried from highest to lowest. The first one with a positive minimum buffer for
        // 16-bit mono input wins, and -1 is returned if none qualifies.
        val sampleRates = intArrayOf(48000, 44100, 22050, 16000, 11025, 8000)
        for (rate in sampleRates) {
            val bufferSize = AudioRecord.getMinBufferSize(
                rate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            if (bufferSize > 0) {
                return rate
            }
        }
        return -1
    }

    @JvmStatic
    fun createRecordListener(cb: () -> Unit): AudioRecord.OnRecordPositionUpdateListener {
        return object : AudioRecord.OnRecordPositionUpdateListener {
            /**
             * Marker events are ignored, and only periodic notifications call cb.
             */
            override fun onMarkerReached(recorder: AudioRecord?) {
            }
            override fun onPeriodicNotification(recorder: AudioRecord?) {
                cb()
            }
        }
    }

    @JvmStatic
    fun hasRecordPermission(context: Context): Boolean {
        // Before Android M, permissions are granted at install time, so this is always true on
        // those versions.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

}

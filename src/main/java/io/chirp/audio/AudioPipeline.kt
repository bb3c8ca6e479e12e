/*
 * Moves microphone audio through a shared RingBuffer. CaptureLoop copies audioRecord reads into
 * ringBuffer, and RecordingLooper passes them to onChunk in chunkSize pieces on each periodic
 * record notification. PlaybackLoop keeps transforming frameBuffer and writing it to audioTrack.
 * All three loop only while recording is true, so audioRecord and audioTrack must be assigned
 * before they start. stopRecording or stopPlayback ends them.
 */
package io.chirp.audio

import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log

class AudioPipeline {
    lateinit var audioRecord: AudioRecord
    lateinit var audioTrack: AudioTrack
    @Volatile var recording = false
    var onChunk: (ByteArray) -> Unit = {}

    val sampleRate = AudioConfig.findSampleRate()
    val recordConfig = AudioRecordConfig(sampleRate)
    val trackConfig = AudioTrackConfig(sampleRate)

    val chunkSize = trackConfig.chunkSize()
    val frameSize = recordConfig.frameSize()

    /**
     * This is a var because PlaybackLoop replaces it with each transform result. audioTrack.write
     * reads frameSize bytes from it, so the transform must return at least that many.
     */
    internal var frameBuffer = ByteArray(frameSize)

    internal val readBuffer = ByteArray(chunkSize)
    /**
     * The same array is reused for every chunk, so onChunk must copy it to keep the data after the
     * call returns.
     */
    internal val chunkBuffer = ByteArray(chunkSize)
    /**
     * Holds up to 32 chunks. When fewer bytes are free than a read returned, that whole read is
     * dropped.
     */
    internal val ringBuffer = RingBuffer(chunkSize * 32)

    /**
     * The RecordingLooper thread's looper, quit by stopRecording.
     */
    @Volatile internal var recordingLooper: Looper? = null

    /**
     * Clearing recording ends the capture, playback and drain loops after their current pass;
     * quitting the looper ends the RecordingLooper thread.
     */
    fun stopRecording() {
        recording = false
        recordingLooper?.quit()
        // Skips stop and release when audioRecord was never assigned or failed to initialise.
        if (::audioRecord.isInitialized && audioRecord.state != AudioRecord.STATE_UNINITIALIZED) {
            audioRecord.stop()
            audioRecord.release()
        }
    }

    fun stopPlayback() {
        // Also clears recording, so capture and the record drain stop too, not just playback.
        recording = false
        if (::audioTrack.isInitialized && audioTrack.state != AudioTrack.STATE_UNINITIALIZED) {
            audioTrack.stop()
            audioTrack.release()
        }
    }

    // On each periodic record notification, hands every buffered chunk to onChunk.
    class RecordingLooper(private val pipeline: AudioPipeline) : () -> Unit {
        override fun invoke() {
            // prepare must run before the Handler is created; loop then blocks this thread to
            // deliver notifications until stopRecording quits it.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            Looper.prepare()
            pipeline.recordingLooper = Looper.myLooper()
            pipeline.audioRecord.setRecordPositionUpdateListener(
                AudioConfig.createRecordListener {
                    while (pipeline.recording) {
                        // Draining stops once fewer than chunkSize bytes are buffered, and the
                        // next notification resumes it.
                        if (!pipeline.ringBuffer.read(pipeline.chunkSize, pipeline.chunkBuffer)) return@createRecordListener
                        pipeline.onChunk(pipeline.chunkBuffer)
                    }
                },
                Handler(Looper.myLooper()!!)
            )
            // Notifications arrive through the Handler on this thread's looper, once per chunkSize
            // frames.
            pipeline.audioRecord.positionNotificationPeriod = pipeline.chunkSize
            Looper.loop()
        }
    }

    class CaptureLoop(private val pipeline: AudioPipeline) : () -> Unit {
        override fun invoke() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            while (pipeline.recording) {
                val bytes = pipeline.audioRecord.read(pipeline.readBuffer, 0, pipeline.chunkSize)
                // Zero or negative results, which are error codes, are skipped and the read is
                // tried again.
                if (bytes <= 0) continue
                if (!pipeline.ringBuffer.write(pipeline.readBuffer, bytes)) {
                    Log.d("AudioRecorder", "RingBuffer buffer full")
                }
            }
            Thread.currentThread().interrupt()
        }
    }

    class PlaybackLoop(
        private val pipeline: AudioPipeline,
        private val transform: (ByteArray) -> ByteArray,
    ) : () -> Unit {
        override fun invoke() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            while (pipeline.recording) {
                pipeline.frameBuffer = transform(pipeline.frameBuffer)
                pipeline.audioTrack.write(pipeline.frameBuffer, 0, pipeline.frameSize)
            }
            Thread.currentThread().interrupt()
        }
    }
}

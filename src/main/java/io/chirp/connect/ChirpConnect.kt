package io.chirp.connect

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Build
import io.chirp.audio.AudioPermissions
import io.chirp.audio.AudioPipeline
import io.chirp.connect.interfaces.ConnectEventListener
import io.chirp.connect.interfaces.ConnectSetConfigListener
import io.chirp.connect.models.ChirpConnectState
import io.chirp.connect.models.ChirpError
import io.chirp.connect.models.ChirpErrorCode
import java.io.Closeable
import kotlin.concurrent.thread

@Suppress("Unused", "UNUSED_PARAMETER")
/**
 * This is the main container for the Chirp SDK functionality
 *
 * @param appKey Developer AppKey
 * @param appSecret Developer AppSecret
 */
class ChirpConnect(context: Context, appKey: String, appSecret: String) : Closeable {

    private val core: ConnectCore = ConnectCore(context, appKey, appSecret)

    val version: String = ConnectCore.version()

    /**
     * Sets the random seed for payload generation.
     *
     * @param seed the seed for payload generation
     */
    fun setRandomSeed(seed: Int) = ChirpError(core.nativeInterface.setRandomSeed(seed))

    /**
     * Stops the SDK.
     *
     * @return CHIRP_ERROR func success/failure, 0 for success
     */
    fun stop(): ChirpError = core.stop()

    /**
     * Releases all resources and inactivates the SDK.
     */
    override fun close() {
        // The order is: stop the native engine, then stop recording and playback, then unregister
        // the volume observer. Audio stops before the native side is deleted.
        core.run {
            stop()
            audio?.run {
                stopRecording()
                stopPlayback()
            }
            settingsContentObserver?.let {
                context.contentResolver.unregisterContentObserver(it)
            }
        }
        // The native object is deleted last, because stop() and the audio teardown above still go
        // through it.
        ChirpError(core.nativeInterface.delete())
    }

    /**
     * @return the number of recognised channels
     */
    val channelCount: Int
        get() = core.nativeInterface.getChannelCount()

    /**
     * Get the current state for a given [channel]
     *
     * @param channel the channel to query
     * @return the state of the given channel
     */
    fun getChannelState(channel: Int): ChirpConnectState =
        ChirpConnectState.fromByte(core.nativeInterface.getChannelState(channel))!!

    /**
     * This gets the duration in seconds of the audio for a payload given its length.
     *
     * @param payloadLength length of the payload
     * @return seconds of audio to transfer the given payloadLength
     */
    fun getDurationForPayloadLength(payloadLength: Int): Float =
        core.nativeInterface.getDurationForPayloadLength(payloadLength)

    /**
     * This gets the user-friendly name of the protocol in use.
     *
     * @return the current protocol name
     */
    val protocolName: String
        get() = core.nativeInterface.getProtocolName()

    /**
     * This gets the protocol version in use.
     *
     * @return the current protocol version
     */
    val protocolVersion: Int
        get() = core.nativeInterface.getProtocolVersion()

    /**
     * This gets the current state of the SDK.
     *
     * @return CHIRP_CONNECT_STATE
     */
    val state: ChirpConnectState
        get() = ChirpConnectState.fromByte(core.nativeInterface.getState())!!

    /**
     *  @return The current transmission channel index.
     */
    val transmissionChannel: Int
        get() {
            return core.nativeInterface.getTransmissionChannel()
        }

    @Deprecated(level = DeprecationLevel.HIDDEN, message = "deprecated")
    val isOfflineMode: Boolean
        get() = core.nativeInterface.isOfflineMode()

    /**
     * Formats the payload as a string using the native interface.
     */
    @Deprecated(level = DeprecationLevel.HIDDEN, message = "deprecated")
    fun asHexString(payload: ByteArray): String = core.nativeInterface.asString(payload, payload.size)

    /**
     * Check whether the payload has a valid payload length
     * @param payload the payload to query
     * @return CHIRP_ERROR_OK valid, an error otherwise.
     */
    fun isValidPayload(payload: ByteArray): ChirpError = ChirpError(
        core.nativeInterface.isValidPayload(payload, payload.size)
    )

    /**
     * This gets the maximum number of bytes that a payload can contain.
     *
     * @return maximum payload length
     */
    fun maxPayloadLength(): Int = core.nativeInterface.getMaxPayloadLength()

    /**
     * @param onReceivedCallback Called when the SDK has received and decoded a payload.
     */
    fun onReceived(onReceivedCallback: (ByteArray, Int) -> Unit) {
        // Each on… setter replaces the single stored callback. Only the most recent one is called.
        core.onReceivedCallback = onReceivedCallback
    }

    /**
     * @param onReceivingCallback Called when a CHIRP sequence is detected.
     */
    fun onReceiving(onReceivingCallback: (Int) -> Unit) {
        core.onReceivingCallback = onReceivingCallback
    }

    /**
     * @param onSendingCallback Called when the SDK plays a CHIRP payload.
     */
    fun onSending(onSendingCallback: (ByteArray, Int) -> Unit) {
        core.onSendingCallback = onSendingCallback
    }

    /**
     * @param onSentCallback Called when the SDK has sent a CHIRP payload.
     */
    fun onSent(onSentCallback: (ByteArray, Int) -> Unit) {
        core.onSentCallback = onSentCallback
    }

    /**
     * @param onStateChangedCallback Called when a callback occurs that changes the SDK state.
     */
    fun onStateChanged(onStateChangedCallback: (ChirpConnectState, ChirpConnectState) -> Unit) {
        core.onStateChangedCallback = onStateChangedCallback
    }

    /**
     * System volume change listener callback:
     * @param onSystemVolumeChanged The callback that is called when the system media stream volume
     * is changed.
     */
    fun onSystemVolumeChanged(onSystemVolumeChanged: (Float, Float) -> Unit) {
        core.onSystemVolumeChanged = onSystemVolumeChanged
    }

    /**
     * Set a [listener] for events sent by the SDK
     *
     */
    fun setListener(listener: ConnectEventListener) {
        core.listener = listener
    }

    /**
     * This generates a random payload.
     *
     * @return A random payload.
     */
    fun randomPayload(): ByteArray = core.randomPayload(0)

    /*
     *
     * This generates a random payload of the given size.
     *
     * @param size Length of payload to be generated.
     * @return A random payload
     */
    fun randomPayload(size: Int): ByteArray = core.randomPayload(size)

    /**
     * Sends a payload over a CHIRP audio stream.
     *
     * @param payload
     * @return CHIRP_CONNECT_INVALID_VOLUME if the system volume is muted,
     * otherwise the result of sending the payload.
     */
    fun send(payload: ByteArray): ChirpError {
        // Throws if settingsContentObserver is null, before any volume check or focus request
        // happens.
        val volume = core.settingsContentObserver!!.currentVolume()
        val error: ChirpError

        // Make sure the media stream isn't muted
        if (volume == 0.0f) {
            error = ChirpError(ChirpErrorCode.CHIRP_CONNECT_INVALID_VOLUME, "Volume too low.")
        } else {
            core.audioFocus.run {
                val durationS = core.nativeInterface.getDurationForPayloadLength(payload.size)
                // Releases the audio focus two seconds after the payload has been played
                releaseAudioFocusHandler?.let {
                    it.removeCallbacks(releaseRunnable)
                    // Duration plus a two-second margin, in ms. A 1.5 s payload gives (2.0 + 1.5)
                    // * 1000 = 3500 ms. Any pending release is removed first, so repeated sends
                    // push the release back instead of stacking several.
                    it.postDelayed(releaseRunnable, ((2.0f + durationS) * 1000.0f).toLong())
                }
                // Requests audio focus
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK asks for short-lived focus and lets other
                    // players lower their volume rather than stop.
                    val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).run {
                        setAudioAttributes(android.media.AudioAttributes.Builder().run {
                            setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                            build()
                        })
                        setAcceptsDelayedFocusGain(true)
                        setOnAudioFocusChangeListener(focusChangeListener)
                        build()
                    }
                    audioManager.requestAudioFocus(focusRequest)
                } else {
                    // legacy request
                    audioManager.requestAudioFocus(
                        focusChangeListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                    )
                }
            }

            error = ChirpError(core.nativeInterface.sendPayload(payload, payload.size))
        }
        return error
    }

    /**
     * This sets an input audio callback function. This is supplied with the input audio
     * (raw rotating buffer) that CHIRP Connect receives.
     *
     * @param inputAudioCallback
     */
    @Deprecated(level = DeprecationLevel.WARNING, message = "Internal Method")
    fun setInputAudioCallback(inputAudioCallback: (ByteArray) -> Unit) {
        core.inputAudioCallback = inputAudioCallback
    }

    /**
     * This method allows users to avoid SDK from receiving its own transmissions.
     *
     * @param selfToListen if false, SDK is prevented from listening to its own transmissions,
     * if true, SDK listens to its own transmissions
     * @return
     */
    fun setListenToSelf(selfToListen: Boolean): ChirpError = ChirpError(
        core.nativeInterface.setAutoMute(!selfToListen)
    )

    /**
     * Set a [listener] that is notified when the config has been requested from the network.
     *
     * @param listener - the listener to notify
     *
     */
    fun setConfigFromNetwork(listener: ConnectSetConfigListener): ChirpError {
        core.configLoader.requestConfig(SetConfigListenerCallback(core, listener))
        // Always returns code 0 at once. The outcome of the network request is reported through
        // the listener.
        return ChirpError(0)
    }

    /**
     * Set a [callback] for completion of the setConfigFromNetwork request
     *
     * @param callback - This returns an [isConfigError] to indicate is/not an error
     * and a [ChirpError] object to indicate the error, if any
     *
     */
    fun setConfigFromNetwork(callback: (isConfigError: Boolean, error: ChirpError?) -> Unit) {
        core.configLoader.requestConfig(SetConfigCallback(core, callback))
    }

    /**
     * Set a protocol with a config string.
     *
     * @param config CHIRP configuration
     * @return CHIRP_ERROR func success/failure, 0 for success
     */
    fun setConfig(config: String): ChirpError = core.setConfig(config)

    /**
     *
     * @param volume: a floating point volume from 0.0 -> 1.0
     * @return error code
     */
    fun setVolume(volume: Float): ChirpError = core.setVolume(volume)

    /**
     * Get or Set the system volume
     */
    var systemVolume: Float
        get() = core.settingsContentObserver!!.currentVolume()
        set(newVolume) = core.settingsContentObserver!!.run {
            // toInt() truncates. With a scale of 15, a volume of 0.5 gives 7, not 8. Flag 0
            // changes the volume without showing system UI.
            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                (volumeScale * newVolume).toInt(),
                0
            )
        }

    /**
     * Set the transmission channel index
     */
    fun setTransmissionChannel(channel: Int): ChirpError =
        ChirpError(core.nativeInterface.setTransmissionChannel(channel))

    /**
     * Starts the SDK and begins sending and/or receiving of payloads
     *
     * @param send determines if the sdk should start in send mode
     * @param receive determines if the sdk should start in receive mode
     * @return CHIRP_ERROR
     */
    @JvmOverloads
    fun start(send: Boolean = true, receive: Boolean = true): ChirpError {
        // Start only goes ahead from the STOPPED state. NOT_CREATED maps to "not initialised", and
        // any other state maps to "already running".
        return if (core.nativeInterface.getState() == ChirpConnectState.CHIRP_CONNECT_STATE_NOT_CREATED.code) {
            ChirpError(ChirpErrorCode.CHIRP_CONNECT_NOT_INITIALISED)
        } else if (core.nativeInterface.getState() != ChirpConnectState.CHIRP_CONNECT_STATE_STOPPED.code) {
            ChirpError(ChirpErrorCode.CHIRP_CONNECT_ALREADY_RUNNING)
        } else if (receive && !AudioPermissions.hasRecordPermission(
                core.context
            )
        ) {
            ChirpError(
                ChirpErrorCode.CHIRP_CONNECT_AUDIO_IO_ERROR,
                "Microphone permission is required"
            )
        } else if (!core.accountEnabled) {
            ChirpError(ChirpErrorCode.CHIRP_CONNECT_ACCOUNT_DISABLED)
        } else {
            // A new pipeline is created on every start and replaces any previous one in
            // core.audio.
            core.audio = AudioPipeline()

            var errorStatusCode = core.nativeInterface.start()
            when {
                // Only positive codes count as errors. Zero and negative results carry on with
                // audio setup.
                errorStatusCode > 0 -> ChirpError(errorStatusCode)
                else -> {

                    if (send) {
                        // Output needs the pipeline's sample rate before the AudioTrack is built,
                        // so the native side produces audio at the rate the track plays.
                        errorStatusCode =
                            core.nativeInterface.setOutputSampleRate(core.audio!!.sampleRate)
                        when {
                            // This return leaves start() itself, not just this when branch.
                            errorStatusCode > 0 -> return ChirpError(errorStatusCode)
                            else -> {
                                core.audio?.run {
                                    val outAudioCallback = core.OutAudioCallback()
                                    recording = true
                                    // API 21+ builds the track from AudioAttributes and
                                    // AudioFormat. AUDIO_SESSION_ID_GENERATE asks the system for a
                                    // new audio session. Older devices use the stream-type constructor
                                    // with the same rate, mask, encoding and buffer size.
                                    audioTrack = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        val attributes = AudioAttributes.Builder()
                                            .setContentType(trackConfig.contentType)
                                            .setUsage(trackConfig.usage)
                                            .setLegacyStreamType(trackConfig.streamType)
                                            .build()
                                        val format = AudioFormat.Builder()
                                            .setSampleRate(trackConfig.sampleRate)
                                            .setEncoding(trackConfig.encoding)
                                            .setChannelMask(trackConfig.channelMask)
                                            .build()
                                        AudioTrack(attributes, format, trackConfig.bufferSize(), AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
                                    } else {
                                        AudioTrack(
                                            AudioManager.STREAM_MUSIC,
                                            trackConfig.sampleRate,
                                            trackConfig.channelMask,
                                            trackConfig.encoding,
                                            trackConfig.bufferSize(),
                                            AudioTrack.MODE_STREAM
                                        )
                                    }
                                    // The playback loop starts before play() is called on the
                                    // track it writes to.
                                    thread(
                                        start = true,
                                        isDaemon = false,
                                        block = AudioPipeline.PlaybackLoop(this, outAudioCallback)
                                    )
                                    audioTrack.play()
                                }
                            }
                        }
                    }

                    if (receive) {
                        core.run {
                            errorStatusCode =
                                nativeInterface.setInputSampleRate(audio!!.sampleRate)
                            when {
                                errorStatusCode > 0 -> {
                                    // Stops the engine and any playback started above.
                                    stop()
                                    audio?.stopPlayback()
                                    return ChirpError(errorStatusCode)
                                }
                                else -> {
                                    audio!!.apply {
                                        // The chunk handler is assigned before any loop thread
                                        // starts, so the first captured chunk already has a
                                        // consumer.
                                        onChunk = InAudioCallback()
                                        audioRecord = AudioRecord(
                                            recordConfig.audioSource,
                                            recordConfig.sampleRate,
                                            recordConfig.channelConfig,
                                            recordConfig.audioFormat,
                                            recordConfig.bufferSize()
                                        )

                                        // RecordingLooper starts before recording is set to true.
                                        // CaptureLoop starts after it.
                                        thread(
                                            start = true,
                                            isDaemon = false,
                                            block = AudioPipeline.RecordingLooper(this)
                                        )
                                        recording = true
                                        thread(
                                            start = true,
                                            isDaemon = false,
                                            block = AudioPipeline.CaptureLoop(this)
                                        )
                                        // Recording begins only after both loop threads have been
                                        // started.
                                        audioRecord.startRecording()
                                    }
                                }
                            }
                        }
                    }

                    // Every successful start resets the SDK volume to full, overriding any earlier
                    // setVolume call.
                    core.setVolume(volume = 1.0f)
                    ChirpError(0)
                }
            }
        }
    }
}

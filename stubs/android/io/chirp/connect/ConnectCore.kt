// Stand-in for the Chirp SDK's engine (ConnectCore and its native interface): the licensed engine
// and its developer key, secret and licence config are not available here and none is made. This
// engine refuses every config, so it stays NOT_CREATED: setConfig, start and send return the SDK's
// errors, and it never sends or hears a payload.
package io.chirp.connect

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import io.chirp.audio.AudioPipeline
import io.chirp.connect.interfaces.ConnectEventListener
import io.chirp.connect.interfaces.ConnectSetConfigListener
import io.chirp.connect.models.ChirpConnectState
import io.chirp.connect.models.ChirpError
import io.chirp.connect.models.ChirpErrorCode
import java.util.Random

class ConnectCore(val context: Context, appKey: String, appSecret: String) {

    companion object {
        fun version(): String = "stand-in (no licensed engine)"
    }

    val nativeInterface = NativeInterface()
    var audio: AudioPipeline? = null
    /** Only a licensed account enables the engine. */
    var accountEnabled = false

    var onReceivedCallback: ((ByteArray, Int) -> Unit)? = null
    var onReceivingCallback: ((Int) -> Unit)? = null
    var onSendingCallback: ((ByteArray, Int) -> Unit)? = null
    var onSentCallback: ((ByteArray, Int) -> Unit)? = null
    var onStateChangedCallback: ((ChirpConnectState, ChirpConnectState) -> Unit)? = null
    var onSystemVolumeChanged: ((Float, Float) -> Unit)? = null
    var listener: ConnectEventListener? = null
    var inputAudioCallback: ((ByteArray) -> Unit)? = null

    var settingsContentObserver: SettingsContentObserver? = SettingsContentObserver()
    val audioFocus = AudioFocus()
    val configLoader = ConfigLoader()

    init {
        context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, settingsContentObserver!!)
    }

    /** Refuses the config: no licensed engine here. */
    fun setConfig(config: String): ChirpError {
        Log.w("ConnectCore", "config refused: no licensed engine")
        return ChirpError(ChirpErrorCode.CHIRP_CONNECT_INVALID_CONFIG)
    }

    fun stop(): ChirpError = ChirpError(nativeInterface.stop())

    fun setVolume(volume: Float): ChirpError = ChirpError(nativeInterface.setVolume(volume))

    /** A random payload of [size] bytes (size 0: a random length up to the maximum). */
    fun randomPayload(size: Int): ByteArray {
        val length = if (size > 0) size else 1 + nativeInterface.random.nextInt(maxOf(1, nativeInterface.getMaxPayloadLength()))
        return ByteArray(length).also { nativeInterface.random.nextBytes(it) }
    }

    /** The engine's calls; without an accepted config it is NOT_CREATED and refuses work. */
    inner class NativeInterface {
        internal var random = Random()
        private var state = ChirpConnectState.CHIRP_CONNECT_STATE_NOT_CREATED.code
        private var transmissionChannel = 0
        private val notInitialised = ChirpErrorCode.CHIRP_CONNECT_NOT_INITIALISED.code

        private fun created() = state != ChirpConnectState.CHIRP_CONNECT_STATE_NOT_CREATED.code

        fun setRandomSeed(seed: Int): Int {
            random = Random(seed.toLong())
            return 0
        }

        fun delete(): Int {
            state = ChirpConnectState.CHIRP_CONNECT_STATE_NOT_CREATED.code
            return 0
        }

        fun getChannelCount(): Int = if (created()) 1 else 0
        fun getChannelState(channel: Int): Int = state
        fun getDurationForPayloadLength(length: Int): Float = 0f
        fun getProtocolName(): String = ""
        fun getProtocolVersion(): Int = 0
        fun getState(): Int = state
        fun getTransmissionChannel(): Int = transmissionChannel
        fun isOfflineMode(): Boolean = true
        fun asString(payload: ByteArray, length: Int): String =
            payload.take(length).joinToString("") { String.format("%02x", it) }
        fun isValidPayload(payload: ByteArray, length: Int): Int = notInitialised
        fun getMaxPayloadLength(): Int = 0
        fun sendPayload(payload: ByteArray, length: Int): Int = notInitialised
        fun setAutoMute(autoMute: Boolean): Int = if (created()) 0 else notInitialised
        fun setTransmissionChannel(channel: Int): Int {
            if (!created()) return notInitialised
            transmissionChannel = channel
            return 0
        }
        fun start(): Int = notInitialised
        fun stop(): Int = notInitialised
        fun setVolume(volume: Float): Int = notInitialised
        fun setOutputSampleRate(rate: Int): Int = notInitialised
        fun setInputSampleRate(rate: Int): Int = notInitialised
    }

    /** Speaker side: the engine never sends, so it plays silence. */
    inner class OutAudioCallback : (ByteArray) -> ByteArray {
        override fun invoke(buffer: ByteArray): ByteArray {
            buffer.fill(0)
            return buffer
        }
    }

    /** Microphone side: hands the audio to the input callback; the engine never decodes a payload. */
    inner class InAudioCallback : (ByteArray) -> Unit {
        override fun invoke(buffer: ByteArray) {
            inputAudioCallback?.invoke(buffer)
        }
    }

    /** Follows the media stream volume and reports its changes. */
    inner class SettingsContentObserver : ContentObserver(Handler(Looper.getMainLooper())) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val volumeScale = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        private var lastVolume = currentVolume()

        fun currentVolume(): Float =
            if (volumeScale > 0) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / volumeScale else 0f

        override fun onChange(selfChange: Boolean) {
            val volume = currentVolume()
            if (volume != lastVolume) {
                val old = lastVolume
                lastVolume = volume
                onSystemVolumeChanged?.invoke(old, volume)
                listener?.onSystemVolumeChanged(old, volume)
            }
        }
    }

    /** Audio focus taken while sending, released by [releaseRunnable]. */
    inner class AudioFocus {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val focusChangeListener = AudioManager.OnAudioFocusChangeListener { change ->
            Log.d("ConnectCore", "audio focus change $change")
        }
        var releaseAudioFocusHandler: Handler? = Handler(Looper.getMainLooper())
        val releaseRunnable = Runnable { audioManager.abandonAudioFocus(focusChangeListener) }
    }

    /** Asks for the account's licence config; there is no licence service here, so it is refused. */
    inner class ConfigLoader {
        fun requestConfig(callback: ConfigCallback) {
            callback.onConfig(null, ChirpError(ChirpErrorCode.CHIRP_CONNECT_INVALID_CONFIG, "No licence config for this account"))
        }
    }
}

/** Receives a config from [ConnectCore.ConfigLoader], or the error. */
interface ConfigCallback {
    fun onConfig(config: String?, error: ChirpError?)
}

/** Applies a loaded config and reports to the lambda (isConfigError, error). */
class SetConfigCallback(
    private val core: ConnectCore,
    private val callback: (isConfigError: Boolean, error: ChirpError?) -> Unit
) : ConfigCallback {
    override fun onConfig(config: String?, error: ChirpError?) {
        val result = error ?: core.setConfig(config ?: "")
        callback(result.code != 0, if (result.code != 0) result else null)
    }
}

/** Applies a loaded config and reports to the listener. */
class SetConfigListenerCallback(
    private val core: ConnectCore,
    private val listener: ConnectSetConfigListener
) : ConfigCallback {
    override fun onConfig(config: String?, error: ChirpError?) {
        val result = error ?: core.setConfig(config ?: "")
        if (result.code == 0) listener.onSuccess() else listener.onError(result)
    }
}

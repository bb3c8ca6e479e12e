/*
 * Shows one element full screen, either as a looping MP4 streamed over HTTP with the current
 * bearer token, or as a live WebRTC stream whose server and identifier come from a downloaded JSON
 * file. newInstance sets the element, and onViewCreated branches on its type: MP4 goes to
 * settingUpPlayerView, MAGOCAST to settingUpMagocastView, and any other type closes the dialog. On
 * both paths the spinner stays up until playback starts. At that point the active surface and the
 * close button are shown and the other surface is hidden. onDestroyView releases the ExoPlayer
 * held by the PlayerView and any WebRTC client that was created, tying both to the view's
 * lifetime.
 */
package com.norronix.workspace.ui.dialog

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.AppCompatImageButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.gson.JsonParser
import com.norronix.workspace.R
import com.norronix.workspace.core.ConnectionManager
import com.norronix.workspace.core.FileServiceManager
import com.norronix.workspace.core.OnFileServiceEvent
import com.norronix.workspace.ui.factory.elements.ElementLayout
import com.norronix.workspace.ui.factory.elements.ElementType
import com.norronix.workspace.utils.FileUtil
import com.norronix.workspace.utils.LogUtil

import de.tavendo.autobahn.WebSocket

import io.antmedia.webrtcandroidframework.IWebRTCListener
import io.antmedia.webrtcandroidframework.WebRTCClient

import java.io.File
import java.util.Locale

import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * The element is held in a plain field, not in the fragment arguments, so newInstance must be used
 * to create the dialog before it is shown.
 */
class PlayerDialogFragment : DialogFragment() {

    companion object {
        private const val TAG = "PlayerDialog"

        /**
         * Sets element right after construction, which is before onViewCreated can read it.
         */
        fun newInstance(element: ElementLayout): PlayerDialogFragment {
            return PlayerDialogFragment().apply {
                this.element = element
            }
        }
    }

    /**
     * Read for elementType when choosing a path, for elementInfo.size when sizing the view, and
     * for elementInfo.fileId when fetching the media.
     */
    lateinit var element: ElementLayout
    /**
     * Assigned only inside onComplete, and only once the downloaded file has parsed with both keys
     * present. The MP4 path and failed downloads never set it, which is why onDestroyView checks
     * isInitialized.
     */
    lateinit var webRTCClient: WebRTCClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The no-title style plus the app's full-screen theme makes the dialog cover the window.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.player_dialog_fragment, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // For MP4 the player is stopped before dismissing. For MAGOCAST the PlayerView has no
        // player, so only the dialog closes. Either way onDestroyView releases what was started.
        this.view!!.findViewById<AppCompatImageButton>(R.id.btnClose)!!.setOnClickListener{
            this.view!!.findViewById<PlayerView>(R.id.playerView)?.player?.stop()
            dialog!!.dismiss()
        }

        // Each branch resizes its own surface first and then starts loading; the other surface is
        // hidden later, once playback begins.
        when(element.elementType) {
            ElementType.MP4 -> {
                // When no size is given, the view keeps the size from the layout XML. A size such
                // as "640,360" overrides it in pixels.
                element.elementInfo?.size?.let { size ->
                    this.view!!.findViewById<PlayerView>(R.id.playerView)!!.manipulateViewElement(size)
                }
                settingUpPlayerView()
            }
            ElementType.MAGOCAST -> {
                element.elementInfo?.size?.let { size ->
                    this.view!!.findViewById<SurfaceViewRenderer>(R.id.magocastView)!!.manipulateViewElement(size)
                }
                settingUpMagocastView()
            }
            else -> dialog!!.dismiss()
        }

        super.onViewCreated(view, savedInstanceState)
    }

    private fun settingUpMagocastView() {
        // The download reports back through callbacks that post their view work via runOnUiThread.
        // If the activity is already gone, the safe call skips that work.
        val fileManager = FileServiceManager()
        // The file is expected in filesDir under its fileId, which onComplete reads back.
        fileManager.download(activity, element.elementInfo?.fileId, object : OnFileServiceEvent {
            override fun onError(message: String) {
                // The spinner goes and the close button shows, so the dialog can be closed.
                activity?.runOnUiThread {
                    view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                    view?.findViewById<AppCompatImageButton>(R.id.btnClose)?.visibility = View.VISIBLE
                }
            }

            override fun onComplete(fileId: String) {
                activity?.runOnUiThread {
                    //Reading the information of Magocast
                    val magocastInfo = File(activity?.filesDir, fileId)
                    val content = FileUtil.getStringFromFile(magocastInfo)
                    LogUtil.d(TAG, "MagoCast content: ${content!!}")
                    val jsonObject = JsonParser().parse(content)

                    // The stream starts only when the content is a JSON object holding both
                    // ServerUrl and Identifier. Any other shape leaves the dialog showing its
                    // spinner.
                    if (jsonObject != null && jsonObject.isJsonObject) {
                        val ref = jsonObject.asJsonObject
                        if (ref.has("ServerUrl") && ref.has("Identifier")) {
                            val serverUrl = ref.get("ServerUrl").asString
                            val identifier = ref.get("Identifier").asString
                            LogUtil.d(TAG, "MagoCast serverUrl: $serverUrl - identifier: $identifier")

                            val parsedURL: Uri? = Uri.parse(serverUrl)
                            if (parsedURL == null) {
                                LogUtil.d(TAG, "MagoCast ServerUrl was not well formed")
                            } else {
                                // The suffix is appended with no separator, so ServerUrl must end
                                // with a slash; for example, a ServerUrl ending in "/live/"
                                // becomes ".../live/websocket".
                                val streamId = "${serverUrl}websocket"
                                LogUtil.d(TAG, "MagoCast parsedUrl: $streamId")

                                webRTCClient = WebRTCClient(null, activity)
                                // Of all the callbacks, only onPlayStarted changes the UI.
                                // Disconnects and signal-channel closes release the client's
                                // resources, and the rest only log.
                                webRTCClient.setWebRTCListener(object : IWebRTCListener {
                                    override fun onDisconnected() {
                                        LogUtil.d(TAG, "MAGOCAST: onDisconnected")
                                        // onDestroyView may call releaseResources again later on
                                        // the same client.
                                        webRTCClient.releaseResources()
                                    }

                                    override fun onPublishFinished() {
                                        LogUtil.d(TAG, "MAGOCAST: onPublishFinished")
                                    }

                                    override fun onPlayFinished() {
                                        LogUtil.d(TAG, "MAGOCAST: onPlayFinished")
                                    }

                                    override fun onPublishStarted() {
                                        LogUtil.d(TAG, "MAGOCAST: onPublishStarted")
                                    }

                                    override fun onPlayStarted() {
                                        // This is the MAGOCAST counterpart of STATE_READY in
                                        // settingUpPlayerView: the renderer and close button
                                        // appear, while the PlayerView and spinner are hidden.
                                        LogUtil.d(TAG, "MAGOCAST: onPlayStarted")

                                        view!!.findViewById<SurfaceViewRenderer>(R.id.magocastView)!!.visibility = View.VISIBLE
                                        view!!.findViewById<PlayerView>(R.id.playerView)!!.visibility = View.GONE
                                        view!!.findViewById<AppCompatImageButton>(R.id.btnClose)!!.visibility = View.VISIBLE
                                        view!!.findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
                                    }

                                    override fun noStreamExistsToPlay() {
                                        LogUtil.d(TAG, "MAGOCAST: noStreamExistsToPlay")
                                    }

                                    override fun onError(description: String) {
                                        LogUtil.d(TAG, "MAGOCAST: onError: $description")
                                    }

                                    override fun onSignalChannelClosed(code: WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification) {
                                        LogUtil.d(TAG, "MAGOCAST: onSignalChannelClosed: $code")
                                        webRTCClient.releaseResources()
                                    }

                                    override fun onConnected() {
                                        LogUtil.d(TAG, "MAGOCAST: onConnected")
                                    }

                                    override fun onSurfaceInitialized() {
                                        LogUtil.d(TAG, "MAGOCAST: onSurfaceInitialized")
                                    }
                                })

                                // Video is drawn into magocastView, the same view that was sized
                                // from the element in onViewCreated.
                                webRTCClient.setVideoRenderers(null, view!!.findViewById(R.id.magocastView))
                                // ASPECT_FILL keeps the video's aspect ratio and fills the
                                // renderer, cropping whatever overflows.
                                webRTCClient.switchVideoScaling(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                                // The client is set up in "play" mode, with the identifier naming
                                // the stream to watch, and then startStream connects to it.
                                webRTCClient.init(streamId, identifier, "play", "", Intent())
                                webRTCClient.startStream()

                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * However the dialog closes (close button or back), the player and the stream client are
     * released with its view.
     */
    override fun onDestroyView() {
        // For MAGOCAST the PlayerView has no player, so the safe call skips the release.
        view?.findViewById<PlayerView>(R.id.playerView)?.player?.release()
        // isInitialized avoids the UninitializedPropertyAccessException a lateinit read would
        // throw on the MP4 path.
        if (this::webRTCClient.isInitialized) webRTCClient.releaseResources()
        // super runs last so that the view is still reachable for the lookups above.
        super.onDestroyView()
    }

    private fun settingUpPlayerView() {
        // Measures bandwidth during playback.
        val bandwidthMeter = DefaultBandwidthMeter()

        // Adaptive track selection driven by the measured bandwidth.
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)

        // Create a TrackSelector that will be used to select tracks from the media.
        val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)

        // Create a player instance.
        val player = ExoPlayerFactory.newSimpleInstance(activity, trackSelector)

        // Attach the player to a non-interactive view.
        view!!.findViewById<PlayerView>(R.id.playerView)!!.isClickable = false
        view!!.findViewById<PlayerView>(R.id.playerView)!!.setOnTouchListener(null)
        view!!.findViewById<PlayerView>(R.id.playerView)!!.useController = false
        view!!.findViewById<PlayerView>(R.id.playerView)!!.isEnabled = false
        view!!.findViewById<PlayerView>(R.id.playerView)!!.hideController()
        view!!.findViewById<PlayerView>(R.id.playerView)!!.player = player

        // The user agent is built from the app context and the "Workspace" name.
        val userAgent = Util.getUserAgent(activity, "Workspace")
        // Connect and read timeouts are both 60000 ms (60 s), and redirects are allowed to cross
        // between http and https.
        val httpDataSourceFactory = DefaultHttpDataSourceFactory(userAgent, null, 60000, 60000, true)
        // The token is read once, here, so every request for this file carries the token that was
        // current when the dialog opened.
        httpDataSourceFactory.setDefaultRequestProperty("Authorization", String.format(Locale.getDefault(), "Bearer %s", ConnectionManager.getCurrentAuthToken()))

        val extractorsFactory: ExtractorsFactory = DefaultExtractorsFactory()
        // The current URL must end with a slash; for example, a base ending in "/" plus fileId 42
        // yields ".../api/files/42".
        val uri = Uri.parse("${ConnectionManager.getCurrentUrl()}api/files/${element.elementInfo?.fileId}")
        // Both event handler and listener are null, so load errors are not reported to this
        // fragment.
        val videoSource: MediaSource = ExtractorMediaSource(uri, httpDataSourceFactory, extractorsFactory, null, null)
        // Repeats the file indefinitely; playback ends only when the dialog closes and the player
        // is stopped or released.
        val loopingSource = LoopingMediaSource(videoSource)

        // Prepare the player with the source.
        player.prepare(loopingSource)
        // Playback begins on its own as soon as enough is buffered, with no user action.
        player.playWhenReady = true
        player.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Only STATE_READY is acted on. Buffering, ended and idle (including errors)
                // change nothing, so the spinner stays while loading. Re-entering READY after a
                // rebuffer just applies the same visibility again.
                when (playbackState) {
                    Player.STATE_READY -> {
                        view!!.findViewById<SurfaceViewRenderer>(R.id.magocastView)?.visibility = View.GONE
                        view!!.findViewById<PlayerView>(R.id.playerView)?.visibility = View.VISIBLE
                        view!!.findViewById<AppCompatImageButton>(R.id.btnClose)?.visibility = View.VISIBLE
                        view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                    }
                }
            }
        })
    }

    /**
     * Truncates each part toward zero: "640.7,360" gives a width of 640 and a height of 360. If
     * there are fewer than two parts, an index exception is thrown; a non-numeric part throws
     * NumberFormatException.
     */
    private fun View.manipulateViewElement(size: String) {
        // Applies a "width,height" size to the view's layout params
        val arrayValuesInSize = size.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val widthElement = arrayValuesInSize[0].toDouble().toInt()
        val heightElement = arrayValuesInSize[1].toDouble().toInt()
        // The view must already have layout params, which it gets from being inflated inside the
        // dialog layout. The values are raw pixels, not dp.
        this.layoutParams.width = widthElement
        this.layoutParams.height = heightElement
    }
}

/*
 * Turns workspace elements into Android views and hands each one to a listener, ready to place.
 * addElement reads the element's "width,height" size, picks an ElementType, builds the matching
 * view, and sends it through wrapElementLayout. That step puts the view into an ElementLayout with
 * a CanvasView over it, then calls the listener. Most types are built at once, but web and PDF
 * views are built later on the UI thread, return null, and reach wrapElementLayout through their
 * callback. Those two need an Activity context; with any other context they are never built.
 */
package com.norronix.workspace.ui.factory.elements

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v4.widget.TextViewCompat
import android.support.v7.widget.AppCompatTextView
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.exoplayer2.ui.PlayerView
import com.norronix.workspace.R
import com.norronix.workspace.model.ElementInfo
import com.norronix.workspace.ui.widgets.RMWebView
import com.norronix.workspace.utils.LogUtil
import org.json.JSONObject
import org.webrtc.SurfaceViewRenderer

object ElementsFactory {

    private const val TAG = "ElementsFactory"

    @JvmStatic
    fun addElement(context: Context, element: ElementInfo, onElementFactoryListener: OnElementFactoryListener) {
        val sizes = element.size.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val elementContent = ElementContent(
            element,
            sizes[0].toDouble().toInt(),
            sizes[1].toDouble().toInt()
        )
        val elementType = getElementType(element)
        // URL and PDF return null here and wrap themselves later through the callback, so the let
        // below skips them. UNKNOWN gives null with no callback, so the listener is never called
        // for it.
        val view =  when (elementType) {
            ElementType.IMAGE -> addImageView(context)
            ElementType.URL -> addWebView(context, elementContent) { wrapElementLayout(it, elementContent, elementType, onElementFactoryListener) }
            ElementType.MAGOCAST -> addMagocastView(context, elementContent)
            ElementType.TEXT -> addTextView(context, elementContent)
            ElementType.PDF -> addPdf(context) { wrapElementLayout(it, elementContent, elementType, onElementFactoryListener) }
            ElementType.MARKER -> addMarker(context, elementContent)
            ElementType.MP4 -> addPlayer(context)
            else -> null
        }
        view?.let { wrapElementLayout(it, elementContent, elementType, onElementFactoryListener) }
    }

    /**
     * The listener is called last, so it gets the layout with its content view and canvas already
     * in place. The canvas is added after the content view, so it sits above it.
     */
    private fun wrapElementLayout(view: View, elementContent: ElementContent, elementType: ElementType, onElementFactoryListener: OnElementFactoryListener) {
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        view.layoutParams = lp
        val elementLayout = ElementLayout(view.context)
        // Text and image elements get a transparent frame; every other type gets light gray.
        elementLayout.setBackgroundColor(if (elementType == ElementType.TEXT || elementType == ElementType.IMAGE) Color.TRANSPARENT else Color.LTGRAY)
        elementLayout.addView(view)
        elementLayout.elementInfo = elementContent.element
        elementLayout.elementType = elementType
        placeView(elementContent, elementLayout)

        // The canvas takes the whole-number element size worked out in addElement.
        val canvasLayout = CanvasView(view.context, elementContent.widthElement, elementContent.heightElement)
        canvasLayout.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        elementLayout.setCanvasLayout(canvasLayout)
        canvasLayout.initStrokes(elementLayout.elementInfo)
        elementLayout.addView(canvasLayout)

        onElementFactoryListener.onElementAdded(elementLayout)
    }

    /**
     * Only sets the layout to fill its parent; content is not read.
     */
    private fun placeView(content: ElementContent, viewElement: View) {
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        viewElement.layoutParams = lp
    }

    /**
     * The first constant in declaration order whose isType matches wins; if none matches, UNKNOWN
     * is returned.
     */
    private fun getElementType(element: ElementInfo): ElementType {
        return ElementType.values().find { it.isType(element) } ?: ElementType.UNKNOWN
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    private fun addWebView(context: Context, content: ElementContent, onElementAdded: (view: View) -> Unit): View? {
        // With a context that is not an Activity, nothing runs and onElementAdded never fires.
        if (context is Activity) {
            context.runOnUiThread {
                val webView = RMWebView(context)
                webView.isClickable = false
                webView.elevation = 0f
                // Returning false keeps every navigation inside this WebView rather than handing
                // it to another app.
                webView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        return false
                    }
                }
                val webSettings = webView.settings
                webSettings.javaScriptEnabled = true

                // Null only when the element has no state or the state is not valid JSON; in that
                // case no URL is loaded.
                val address = getStateOpt(content, "Address")
                address?.let {
                    webView.loadUrl(it)
                }
                // The title is read right after loadUrl starts, before the page has loaded.
                Log.d("INVOKE -->", "${webView.title}")
                onElementAdded(webView)
            }
        }
        return null
    }

    /**
     * The player starts GONE, and an empty ImageView is added after it, so it covers the player;
     * nothing here changes either one's visibility.
     */
    private fun addPlayer(context: Context): View {
        val videoView = RelativeLayout(context)
        val playerView = PlayerView(context)
        playerView.elevation = 0f
        playerView.setBackgroundColor(Color.TRANSPARENT)
        playerView.visibility = View.GONE
        videoView.addView(playerView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))

        val imagePlaceholder = ImageView(context)
        videoView.addView(imagePlaceholder, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        return videoView
    }

    private fun addPdf(context: Context, onElementAdded: (view: View) -> Unit): View? {
        if (context is Activity) {
            context.runOnUiThread {
                val pdfView = PDFView(context, null)
                pdfView.setBackgroundColor(Color.TRANSPARENT)
                onElementAdded(pdfView)
            }
        }
        return null
    }

    private fun addMarker(context: Context, content: ElementContent): View {
        val viewElement = ImageView(context)
        viewElement.elevation = 0f

        // This colour is used when the state is empty, and it is also the fallback when the state
        // has no "Background" key.
        val defaultColor = Color.parseColor("#FFFFD9")
        // The state is turned into text with toString, and null becomes an empty string. Invalid
        // JSON or a bad colour string throws out of addElement, because nothing here catches it.
        val state = content.element.state ?: ""
        if (!TextUtils.isEmpty(state.toString())) {
            val remarkColor = Color.parseColor(JSONObject(state.toString()).optString("Background", "#FFFFD9"))
            viewElement.setBackgroundColor(remarkColor)
        } else {
            viewElement.setBackgroundColor(defaultColor)
        }

        viewElement.scaleType = ImageView.ScaleType.FIT_XY
        return viewElement
    }

    private fun addImageView(context: Context): View {
        val viewElement = ImageView(context)
        viewElement.elevation = 0f
        viewElement.setBackgroundColor(Color.WHITE)
        viewElement.scaleType = ImageView.ScaleType.FIT_CENTER
        return viewElement
    }

    private fun addTextView(context: Context, content: ElementContent): View {
        val viewElement = AppCompatTextView(context)
        // Uniform auto-size scales the text to fit the view's bounds.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(viewElement, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        viewElement.setBackgroundColor(Color.TRANSPARENT)
        viewElement.setTextColor(Color.BLACK)
        viewElement.textAlignment = View.TEXT_ALIGNMENT_CENTER
        // A "Foreground" value that cannot be parsed is logged, and the text stays black.
        val foreground = getStateOpt(content, "Foreground")
        foreground?.let {
            try {
                viewElement.setTextColor(Color.parseColor(it))
            } catch (e: Exception) {
                LogUtil.d(TAG, "Error parsing color: $it -> element key:${content.element.key}")
            }
        }
        return viewElement
    }

    private fun addMagocastView(context: Context, content: ElementContent): View {
        // Same layering as addPlayer: the renderer starts hidden behind a logo placeholder.
        val magocastView = RelativeLayout(context)
        val surfaceViewRenderer = SurfaceViewRenderer(context)
        surfaceViewRenderer.visibility = View.GONE
        magocastView.addView(surfaceViewRenderer, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))

        val imagePlaceholder = ImageView(context)
        imagePlaceholder.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo_magocast_black))
        magocastView.addView(imagePlaceholder, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        return magocastView
    }

    /**
     * Returns null when the state is null or fails to parse; otherwise org.json optString gives an
     * empty string for a missing key.
     */
    internal fun getStateOpt(content: ElementContent, key: String): String? {
        try {
            val state = content.element.state
            if (state != null) {
                return JSONObject(state.toString()).optString(key)
            }
        } catch (e: Exception) {}

        return null
    }

    /**
     * The width and height are the truncated whole numbers from the element's size string.
     */
    data class ElementContent(
        val element: ElementInfo,
        val widthElement: Int,
        val heightElement: Int
    )
}

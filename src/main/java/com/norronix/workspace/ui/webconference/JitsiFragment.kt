/*
 * Runs a Jitsi conference inside a wrapper layout supplied by the caller, and switches that
 * wrapper between a small draggable view and full screen. Create it through newInstance, because
 * onViewCreated joins with config and resizes the wrapper straight away. A full-screen LiveData
 * controls whether the close button is shown, and a terminated LiveData lets callers watch for the
 * conference ending. A double tap on the small view goes to full screen, the close button goes
 * back, and resetJitsiView hides the wrapper, leaves the call and removes the fragment.
 */
package com.norronix.workspace.ui.webconference

import android.arch.lifecycle.MutableLiveData
import android.graphics.Color
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout

import com.norronix.workspace.R
import com.norronix.workspace.ui.widgets.InterceptTouchFrameLayout
import com.norronix.workspace.utils.UtilUi

import org.jitsi.meet.sdk.JitsiMeetConferenceOptions
import org.jitsi.meet.sdk.JitsiMeetFragment
import org.jitsi.meet.sdk.JitsiMeetViewListener

class JitsiFragment : JitsiMeetFragment(), JitsiMeetViewListener {
    lateinit var config: JitsiMeetConferenceOptions
    lateinit var webConferenceWrapper: InterceptTouchFrameLayout
    lateinit var webConferenceWrapperPipParams: ViewGroup.LayoutParams
    /**
     * Drives only the close button's visibility; a null value counts as not full screen.
     */
    private val isJitsiViewFullScreen: MutableLiveData<Boolean> = MutableLiveData()
    private val isConferenceTerminated: MutableLiveData<Boolean> = MutableLiveData()

    companion object {
        fun newInstance(config: JitsiMeetConferenceOptions, webConferenceWrapper: InterceptTouchFrameLayout, webConferenceWrapperPipParams: ViewGroup.LayoutParams) : JitsiFragment {
            return JitsiFragment().apply {
                this.config = config
                this.webConferenceWrapper = webConferenceWrapper
                this.webConferenceWrapperPipParams = webConferenceWrapperPipParams
                // postValue delivers later on the main thread, so observers can first see null
                // until these values arrive.
                isConferenceTerminated.postValue(false)
                isJitsiViewFullScreen.postValue(false)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The button is added straight to the container, not to the returned view, so it sits
        // beside the Jitsi view in the same parent.
        val exitFullscreenIcon = ImageButton(activity).apply {
            setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_close_white_24dp))
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.marginStart = UtilUi.dpToPx(48)
            layoutParams = params
            setBackgroundColor(Color.TRANSPARENT)
        }.also { button ->
            isJitsiViewFullScreen.observeForever { isFullScreen ->
                isFullScreen?.let {
                    if (isFullScreen)
                        button.visibility = View.VISIBLE
                    else
                        button.visibility = View.GONE
                } ?: run {
                    button.visibility = View.GONE
                }
            }
        }
        //elevate z-axis, so exit-fullscreen ImageView draws on top of jitsi-view
        exitFullscreenIcon.z = 1.0f
        exitFullscreenIcon.setOnClickListener {
            jitsiPipMode()
        }
        container?.addView(exitFullscreenIcon)
        // The parent class builds and returns the Jitsi view itself, which the code below reaches
        // as jitsiView.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is set before join, so the termination callback reaches this fragment.
        jitsiView.listener = this
        jitsiView.join(config)
        // Puts the wrapper into the small layout with its drag listener before it is enabled and
        // shown.
        jitsiPipMode()
        webConferenceWrapper.isEnabled = true
        webConferenceWrapper.visibility = View.VISIBLE
    }

    /**
     * Callers observe this to learn when onConferenceTerminated has fired.
     */
    fun isConferenceTerminated() = isConferenceTerminated

    override fun onConferenceTerminated(p0: MutableMap<String, Any>?) {
        isConferenceTerminated.postValue(true)
    }

    override fun onConferenceWillJoin(p0: MutableMap<String, Any>?) {}

    override fun onConferenceJoined(p0: MutableMap<String, Any>?) {}

    /**
     * Each call builds a new listener with its own drag offsets and gesture detector, so every
     * jitsiPipMode call starts dragging from fresh state.
     */
    private fun webConferenceTouchEventListener(): InterceptTouchFrameLayout.OnInterceptTouchEventListener {
        var dX = 0f
        var dY = 0f
        val gestureDetector = GestureDetector(activity, object :
            GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                jitsiFullScreenMode()
                return true
            }
        })
        return object : InterceptTouchFrameLayout.OnInterceptTouchEventListener {
            override fun onInterceptTouchEvent(
                layout: InterceptTouchFrameLayout,
                ev: MotionEvent,
                disallowIntercept: Boolean
            ): Boolean {
                //return true, so drag/double-tap is possible
                return true
            }

            override fun onTouchEvent(layout: InterceptTouchFrameLayout, event: MotionEvent): Boolean {
                // Passes the touch on to the fragment's view so the conference UI still gets input
                // while the wrapper intercepts it.
                view?.dispatchTouchEvent(event) ?: Unit
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Stores the gap between the wrapper and the finger: with x at 100 and
                        // rawX at 250, dX is -150, so a move to rawX 300 places the wrapper at 150
                        // and it stays under the finger.
                        dX = layout.x - event.rawX
                        dY = layout.y - event.rawY
                    }
                    MotionEvent.ACTION_MOVE -> layout.animate().x(event.rawX + dX).y(event.rawY + dY)
                        .setDuration(0).start()
                    MotionEvent.ACTION_UP -> {
                    }
                }
                // The detector sees every event, so a double tap switches to full screen. True is
                // returned, also for the first finger-down, so the rest of the gesture comes here.
                gestureDetector.onTouchEvent(event)
                return true
            }
        }
    }

    fun jitsiPipMode() {
        isJitsiViewFullScreen.postValue(false)
        // Puts back the small-view size given to newInstance, undoing the MATCH_PARENT params set
        // for full screen.
        webConferenceWrapper.layoutParams = webConferenceWrapperPipParams
        webConferenceWrapper.setOnInterceptTouchEventListener(webConferenceTouchEventListener())
    }

    private fun jitsiFullScreenMode() {
        //replace the drag/double-tap listener of the wrapper
        webConferenceWrapper.setOnInterceptTouchEventListener(InterceptTouchFrameLayout.DUMMY_LISTENER)
        //show close-fullscreen button
        isJitsiViewFullScreen.postValue(true)
        //change layout params to MATCH_PARENT
        webConferenceWrapper.layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Setting x to left makes translationX zero, which removes any drag offset so the
        // full-screen wrapper lines up with its layout position.
        webConferenceWrapper.x = webConferenceWrapper.left.toFloat()
        webConferenceWrapper.y = webConferenceWrapper.top.toFloat()
    }

    fun resetJitsiView() {
        // jitsiPipMode runs first to restore the small params, and its drag listener is then
        // replaced by the dummy one so a hidden wrapper takes no drags.
        jitsiPipMode()
        //deactivate and hide the wrapper
        webConferenceWrapper.isEnabled = false
        webConferenceWrapper.visibility = View.GONE

        webConferenceWrapper.setOnInterceptTouchEventListener(InterceptTouchFrameLayout.DUMMY_LISTENER)
        //leave conference
        jitsiView.leave()
        //remove fragment from manager
        activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
        // Runs the removal now, not at some later point, so the fragment is gone when this method
        // returns.
        activity?.supportFragmentManager?.executePendingTransactions()
    }
}

/*
 * Joins or leaves a web conference shown inside a whiteboard activity, based on a status flag. A
 * true status from the server first asks the user in a dialog, and accepting calls
 * startWebConference, which joins without asking. Joining takes the "room" query parameter from
 * the manager's join URL, appends it to a fixed base URL and passes the result to the activity's
 * conference view. Leaving, or any failure while joining, resets that view on the main thread.
 */
package com.norronix.workspace.ui.webconference

import android.net.Uri
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.util.Log
import android.view.ContextThemeWrapper
import com.norronix.workspace.R
import com.norronix.workspace.core.WhiteboardManager
import com.norronix.workspace.model.MeetingUser
import com.norronix.workspace.ui.activities.WhiteboardActivity
import com.norronix.workspace.utils.LogUtil
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object WebConferenceManager {
    @Synchronized
    fun startWebConference(context: WhiteboardActivity, whiteboardManager: WhiteboardManager) {
        // fromServer is false here, so the status is applied directly instead of prompting again;
        // user and timestamp are only logged.
        parseWebConferenceStatus(context, whiteboardManager, true, null, null, false)
    }

    @Synchronized
    fun parseWebConferenceStatus(
        context: WhiteboardActivity, whiteboardManager: WhiteboardManager, webConferenceStatus: Boolean?,
        user: MeetingUser?, serverTimestamp: String?, fromServer: Boolean
    ) {
        // A null status throws here, before any state changes.
        Log.d(TAG, "WebConference new status: ${webConferenceStatus!!}")
        if (user != null) Log.d(TAG, "WebConference user: $user")
        if (serverTimestamp != null) Log.d(TAG, "WebConference serverTimestamp: $serverTimestamp")

        // Only a true status that came from the server asks first; a local true or any false is
        // applied right away.
        if (fromServer && webConferenceStatus) {
            askIfWantOpenConference(context, whiteboardManager)
        } else {
            // A join counts as active only with a join URL; a failed join clears it again below.
            val webConferenceUrl = whiteboardManager.webConferenceJoinUrl
            // Example: status true with an empty join URL gives false, and no join is attempted
            // below.
            whiteboardManager.isWebConferenceActive = webConferenceStatus && !TextUtils.isEmpty(webConferenceUrl)
            if (webConferenceStatus) {
                // Join web conference
                if (!TextUtils.isEmpty(webConferenceUrl)) {
                    try {
                        val uri = Uri.parse(webConferenceUrl)
                        if (uri != null) {
                            val url = "https://webrtc.conference.example/"
                            val urlFinal = URL(url)
                            val room = uri.getQueryParameter("room")
                            Log.d(TAG, "WEB CONFERENCE URL: $url")
                            Log.d(TAG, "WEB CONFERENCE URLFINAL: $urlFinal")
                            Log.d(TAG, "WEB CONFERENCE ROOM: ${room!!}")
                            // Example: a join URL ending in "?room=abc" gives the base URL
                            // followed by "abc"; with no room parameter, room!! throws and the
                            // catch below handles it.
                            val finalUrl = url + room
                            Log.d(TAG, "WEB CONFERENCE COMPLETE: $finalUrl")
                            context.addJitsiView(finalUrl)
                        }
                    } catch (ex: Exception) {
                        LogUtil.d(TAG, ex.message)
                        ex.printStackTrace()
                        // Undo the active flag set above so it matches the view being reset.
                        whiteboardManager.isWebConferenceActive = false
                        CoroutineScope(Dispatchers.Main).launch {
                            context.resetJitsiView()
                        }
                    }
                }
            } else {
                // Leave web conference
                CoroutineScope(Dispatchers.Main).launch {
                    context.resetJitsiView()
                }
            }
        }
    }

    private fun askIfWantOpenConference(context: WhiteboardActivity, whiteboardManager: WhiteboardManager) {
        // The dialog is built and shown on the main thread, because status updates may arrive on
        // other threads.
        CoroutineScope(Dispatchers.Main).launch {
            AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogCustom))
                .setMessage(R.string.enter_in_web_conference_dialog_message)
                .setNegativeButton(R.string.refuse) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.join) { _, _ ->
                    startWebConference(context, whiteboardManager)
                }
                .create()
                .show()
        }
    }

    private const val TAG = "WebConferenceManager"
}

/*
 * Shows the meetings saved in DataStore under one key as a two-column grid, or a placeholder when
 * none are stored. onCreateView inflates the layout, sets up the toolbar and starts loadMeetings.
 * loadMeetings reads the list on the IO dispatcher and builds the adapter on the main thread.
 * Deleting goes through a confirmation dialog. doDeleteMeeting then rewrites the stored list and
 * deletes the PDF file, and loadMeetings runs again on the same view to rebuild the grid. Share
 * and open actions pass the meeting's filename to PdfUtil.
 */
package com.norronix.workspace.ui.fragments.menu

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.support.v7.view.ContextThemeWrapper
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.gson.reflect.TypeToken
import com.norronix.workspace.BuildConfig
import com.norronix.workspace.R
import com.norronix.workspace.core.DataStore
import com.norronix.workspace.device.Meeting
import com.norronix.workspace.ui.adapters.MyMeetingsAdapter
import com.norronix.workspace.ui.widgets.SpacesItemDecoration
import com.norronix.workspace.ui.fragments.BaseFragment
import com.norronix.workspace.utils.PdfUtil
import com.norronix.workspace.utils.UtilUi

import java.io.File

import android.support.v7.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

// Views of fragment_my_meetings_menu, looked up by id
private val View.placeholderNoMeetings: View get() = findViewById<View>(R.id.placeholderNoMeetings)!!
private val View.recyclerMyMeetings: RecyclerView get() = findViewById<RecyclerView>(R.id.recyclerMyMeetings)!!

class MyMeetingsMenuFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_my_meetings_menu, null).also {
            loadMeetings(it)

            showToolbar()
            // A build-time flag picks the drawer icon when the navigation bar is shown, otherwise
            // the back arrow.
            if (BuildConfig.home_show_nav_bar)
                setToolbarDrawerIndicator()
            else
                setToolbarBackIndicator()

        }
    }

    private fun loadMeetings(view: View) {
        GlobalScope.launch(Dispatchers.Main) {

            // Both views are hidden first, so a reload after a delete shows neither the old grid
            // nor the placeholder while progress runs.
            view.placeholderNoMeetings.visibility = View.GONE
            view.recyclerMyMeetings.visibility = View.GONE

            showProgress()

            // The read runs on the IO dispatcher, and await suspends without blocking, so the
            // views below are only touched back on Main.
            val lstMeetings: List<Meeting>? = async(Dispatchers.IO) {
                DataStore.load<List<Meeting>?>(context, "KEY_DS_003", object : TypeToken<List<Meeting>>() {}.type)
            }.await()

            hideProgress()

            when {
                // A null result and an empty list are treated the same way: both show the
                // placeholder.
                lstMeetings == null || lstMeetings.isEmpty() -> view.placeholderNoMeetings.visibility = View.VISIBLE
                else -> {
                    // Show recyclerview
                    view.recyclerMyMeetings.visibility = View.VISIBLE

                    // loadMeetings can run again on the same RecyclerView after a delete, and
                    // without this check each reload would add one more spacing decoration.
                    if (view.recyclerMyMeetings.itemDecorationCount == 0)
                        view.recyclerMyMeetings.addItemDecoration(SpacesItemDecoration(UtilUi.dpToPx(4)))

                    view.recyclerMyMeetings.layoutManager = GridLayoutManager(context, 2)
                    view.recyclerMyMeetings.adapter = MyMeetingsAdapter(context!!, lstMeetings, {
                        // Inside the confirm callback, it still refers to the tapped Meeting,
                        // because the dialog listener takes no argument.
                        askDeleteMeeting {
                            doDeleteMeeting(it)
                            loadMeetings(view)
                        }
                    }, {
                        PdfUtil.share(context, it.filename)
                    }, {
                        if (!PdfUtil.open(context, it.filename))
                            UtilUi.showAlert(activity as Activity, R.string.recap, R.string.no_pdf)
                    })
                }
            }

        }
    }

    private fun doDeleteMeeting(meeting: Meeting) {
        // The list is read again from storage rather than taken from the adapter, so the removal
        // works on what is persisted.
        val lstMeetings = DataStore.load(context, "KEY_DS_003", object : TypeToken<List<Meeting>>() {}.type) as List<Meeting>
        val lstMutableMeetings: MutableList<Meeting> = lstMeetings.toMutableList()
        lstMutableMeetings.forEach {
            if (it.filename == meeting.filename) {
                // Returning right after the removal ends forEach before it steps past the changed
                // list. Entries match by filename, so only the first entry with that filename is
                // removed.
                lstMutableMeetings.remove(it)
                DataStore.save(context, "KEY_DS_003", lstMutableMeetings)
                // The PDF file is removed with its entry.
                File(meeting.filename).delete()
                return
            }
        }
    }

    private fun askDeleteMeeting(listenerDelete: () -> Unit) {
        AlertDialog.Builder(
                ContextThemeWrapper(context, R.style.AlertDialogCustom)).also {
            it.setMessage(R.string.delete_meeting)
            it.setPositiveButton(R.string.yes) { _, _ ->
                listenerDelete.invoke()
            }
            it.setNegativeButton(R.string.no, null)
            it.show()
        }
    }

}

/*
 * Shows a fixed list of meetings in a RecyclerView, inflating one mymeeting_item row per entry and
 * letting ViewHolder fill it. The delete, share and open callbacks pass through unchanged, so row
 * taps report the meeting back to the caller.
 */
package com.norronix.workspace.ui.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.norronix.workspace.R
import com.norronix.workspace.device.Meeting

class MyMeetingsAdapter(val context:Context,
                          val items: List<Meeting>,
                          val listenerDelete: (Meeting) -> Unit,
                          val listenerShare: (Meeting) -> Unit,
                          val listenerOpen: (Meeting) -> Unit) : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(LayoutInflater.from(context).inflate(R.layout.mymeeting_item, parent, false))

        /**
         * Runs again whenever a row is reused, replacing its click handlers with ones that capture
         * this position's meeting.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position], listenerDelete, listenerShare, listenerOpen)

        override fun getItemCount(): Int = items.size

}

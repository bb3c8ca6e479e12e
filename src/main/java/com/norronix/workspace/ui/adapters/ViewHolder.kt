/*
 * Fills one meeting row with text fields, a rendered PDF preview and click handlers that pass the
 * row's meeting to the caller's callbacks. The views come from extension getters that call
 * findViewById on every access and throw if the id is missing from the layout.
 */
package com.norronix.workspace.ui.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.norronix.workspace.R
import com.norronix.workspace.device.Meeting
import android.widget.TextView
import com.github.barteksc.pdfviewer.PDFView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

// Views of mymeeting_item, looked up by id
private val View.textNameItem: TextView get() = findViewById<TextView>(R.id.textNameItem)!!
private val View.textPageItem: TextView get() = findViewById<TextView>(R.id.textPageItem)!!
private val View.textDateItem: TextView get() = findViewById<TextView>(R.id.textDateItem)!!
private val View.pdfViewItem: PDFView get() = findViewById<PDFView>(R.id.pdfViewItem)!!
private val View.buttonDeleteItem: View get() = findViewById<View>(R.id.buttonDeleteItem)!!
private val View.buttonShareItem: View get() = findViewById<View>(R.id.buttonShareItem)!!
private val View.buttonOpenItem: View get() = findViewById<View>(R.id.buttonOpenItem)!!

public class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(item: Meeting, listenerDelete: (Meeting) -> Unit, listenerShare: (Meeting) -> Unit, listenerOpen: (Meeting) -> Unit) {
        itemView.textNameItem.text = item.name
        // Prints the count followed by the plural form for that count; for example, pages=3
        // selects the pages_num quantity string for 3.
        itemView.textPageItem.text = String.format("%d %s", item.pages,  itemView.context.resources.getQuantityString(R.plurals.pages_num, item.pages))
        // Loads the PDF again from its path on each bind, with vertical scrolling, pages fitted to
        // width and no snapping or fling.
        itemView.pdfViewItem.fromFile(File(item.filename))
                .swipeHorizontal(false)
                .pageFitPolicy(FitPolicy.WIDTH)
                .pageFling(false)
                .pageSnap(false)
                .load()
        // Tapping the preview does the same as the open button.
        itemView.pdfViewItem.setOnClickListener { listenerOpen(item) }
        // Formats the date as a two-digit day, a short month name in the device locale and a
        // four-digit year.
        itemView.textDateItem.text = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(item.date)
        itemView.buttonDeleteItem.setOnClickListener {listenerDelete(item)}
        itemView.buttonShareItem.setOnClickListener {listenerShare(item)}
        itemView.buttonOpenItem.setOnClickListener {listenerOpen(item)}
    }
}

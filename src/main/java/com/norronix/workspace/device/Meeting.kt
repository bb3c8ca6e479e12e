/*
 * Holds one meeting's display data: name, PDF file path, date and page count.
 */
package com.norronix.workspace.device

import java.util.Date

data class Meeting (
    val name:String,
    val filename:String,
    val date: Date,
    val pages:Int
)

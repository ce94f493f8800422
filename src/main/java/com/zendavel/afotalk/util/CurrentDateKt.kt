package com.zendavel.afotalk.util

import java.text.SimpleDateFormat
import java.util.Date

private val currentDate: Date = Date()
/**
 * The current date is read on each call, and the receiver is never read.
 * It is formatted in the default time zone.
 */
fun Date.getToday(): String {
    val sdf = SimpleDateFormat("yyyy-MM-dd")
    return sdf.format(Date())
}

package com.zendavel.afotalk.common.extensions

import android.app.Activity
import com.zendavel.afotalk.util.UTCtoDate
import com.zendavel.afotalk.util.toast

/*
 * The helpers of ActivityUtilsKt and DateConversionKt in the form the album list calls them.
 */

fun Activity.showToastMessage(message: String) = toast(message)

// The day of a UTC time, as the album groups its files by ("2020/05/04").
fun String.utcToDate(): String = UTCtoDate()

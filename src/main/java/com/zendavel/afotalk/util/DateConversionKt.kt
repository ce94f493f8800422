package com.zendavel.afotalk.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.TimeZone

fun String.UTCtoDate(): String {
    // Millisecond input is tried first, then whole seconds; if both fail the ParseException
    // propagates. The input is read as GMT but printed in the default zone: "2020-05-03T23:30:00Z"
    // becomes "2020/05/04" at UTC+8.
    var sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    sdf.timeZone = TimeZone.getTimeZone("GMT")
    var noMsVer = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
    noMsVer.timeZone = TimeZone.getTimeZone("GMT")
    val sdfRet = SimpleDateFormat("yyyy/MM/dd")
    lateinit var date: String
    try {
        date = sdfRet.format(sdf.parse(this))
    } catch (e: ParseException) {
        date = sdfRet.format(noMsVer.parse(this))
    }
    return date
}

fun String.UTCtoDateWithMs(): String {
    // Neither pattern expects a trailing 'Z', and both read the input as GMT. SimpleDateFormat takes
    // every fraction digit as milliseconds, so the text is cut after the third (23 characters):
    // microseconds would otherwise add up to 16 minutes.
    var sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    sdf.timeZone = TimeZone.getTimeZone("GMT")
    var noMsVer = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
    noMsVer.timeZone = TimeZone.getTimeZone("GMT")
    val sdfRet = SimpleDateFormat("yyyy/MM/dd")
    lateinit var date: String
    try {
        date = sdfRet.format(sdf.parse(take(23)))
    } catch (e: ParseException) {
        date = sdfRet.format(noMsVer.parse(this))
    }
    return date
}

fun String.getFilenameFromPath(): String {
    // With no slash, -1 + 1 = 0 returns the whole string. "a/b.jpg" gives "b.jpg", and a trailing
    // slash gives "".
    return substring(this.lastIndexOf("/") + 1)
}

package com.zendavel.videocall.ui.videocall

import android.os.SystemClock
import android.widget.Chronometer

/**
 * Formats elapsed time as HH:MM:SS without wrapping hours. For example, 3725000 ms gives 01:02:05,
 * and 100 hours shows 100:00:00. It reads the base from the constructor's chronometer, not from
 * the callback argument.
 */
internal class ElapsedTimeTickListener( //Reference to the Chronometer object in the view.
    private val mChronometer: Chronometer) : Chronometer.OnChronometerTickListener {
    //shows the elapsed time as hours, minutes and seconds.
    override fun onChronometerTick(chronometer: Chronometer) {
        //the elapsed time in milliseconds since the chronometer's base time
        val currentTime = SystemClock.elapsedRealtime() - mChronometer.base
        //1 hour = 60* 60* 1000 millisecond
        val durationReachedHour = (currentTime / 3600000).toInt()
        //remaining milliseconds after the whole hours
        var currentMilli = currentTime - 3600000 * durationReachedHour
        //1 minute = 60* 1000 millisecond
        val durationReachedMinute = (currentMilli / 60000).toInt()
        //remaining milliseconds after the whole minutes
        currentMilli -= (60000 * durationReachedMinute).toLong()
        //1000 millisecond = 1 second
        val durationReachedSecond = (currentMilli / 1000).toInt()

        //set the elapsed time in Chronometer counter.
        mChronometer.text = String.format("%02d:%02d:%02d"
                , durationReachedHour, durationReachedMinute, durationReachedSecond)
    }
}

/*
 * Plays the ring sound and vibration for a call in step with the phone's ringer mode. start saves
 * the activity's volume stream, routes volume keys to music, optionally loads the ring sound and
 * registers for ringer-mode changes. The receiver then plays, vibrates or silences according to
 * each mode. stop releases the player, cancels vibration, unregisters and restores the volume
 * stream, so it must be called once after each start.
 */
package com.zendavel.videocall.util

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import com.zendavel.videocall.R
import timber.log.Timber

class RingtonePlayer(private val activity: Activity) {
    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val vibrator = activity.applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    private val handler = Handler()

    private var notifySound: MediaPlayer? = null
    private var savedRingerMode: Int = AudioManager.RINGER_MODE_NORMAL
    private var savedVolumeStream: Int = 0

    /**
     * Normal mode plays only sound, vibrate mode only vibrates, and silent mode does neither; a
     * paused sound is rewound so it restarts from the beginning.
     */
    private val ringerModeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                Timber.e("Intent is invalid.")
                return
            }

            val action = intent.action

            if (action == null) {
                Timber.e("Action is invalid")
                return
            }

            Timber.d("onReceive $action")

            if (action != AudioManager.RINGER_MODE_CHANGED_ACTION) return

            // A missing extra gives -1, which matches no branch and changes nothing.
            val ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1)
            Timber.d("ringer mode $ringerMode")

            when (ringerMode) {
                AudioManager.RINGER_MODE_SILENT -> {
                    vibrator.cancel()

                    if (notifySound?.isPlaying == true) {
                        notifySound?.pause()
                        notifySound?.seekTo(0)
                    }
                }
                AudioManager.RINGER_MODE_VIBRATE -> {
                    vibrate()

                    if (notifySound?.isPlaying == true) {
                        notifySound?.pause()
                        notifySound?.seekTo(0)
                    }
                }
                AudioManager.RINGER_MODE_NORMAL -> {
                    vibrator.cancel()

                    // When notifySound is null the comparison is null == false, which is false, so
                    // nothing starts.
                    if (notifySound?.isPlaying == false) {
                        notifySound?.start()
                    }
                }
            }
        }
    }

    private fun vibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With repeat index 0 the waveform waits 0 ms, vibrates 1000 ms, pauses 2000 ms and
            // loops until cancel.
            var pattern = longArrayOf(0, 1000, 2000)

            vibrator.vibrate(
                VibrationEffect.createWaveform(pattern, 0),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build())
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(longArrayOf(0, 1000, 2000), 0,
                AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build())
        }
    }

    fun start(isIncomingCall: Boolean) {
        savedRingerMode = audioManager.ringerMode
        Timber.d("start, isIncomingCall: $isIncomingCall, ringerMode: $savedRingerMode")

        savedVolumeStream = activity.volumeControlStream
        activity.volumeControlStream = AudioManager.STREAM_MUSIC

        // Incoming calls always load the sound, while outgoing calls load it only when the
        // ringtone setting is on, which defaults to true. If create returns null, the !! throws.
        if (isIncomingCall || (!isIncomingCall
                        && SettingsPreferences.getInstance(activity).isRingtoneEnabled()))
            notifySound = MediaPlayer.create(activity, R.raw.ring)!!

        // The ringer-mode action is a sticky broadcast, so registering delivers the current mode
        // at once, and that first delivery is what starts the sound or vibration.
        activity.registerReceiver(ringerModeReceiver,
            IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION))
    }

    fun stop() {
        notifySound?.let {
            if (it.isPlaying) {
                it.stop()
            }

            it.release()
        }
        notifySound = null

        vibrator.cancel()

        activity.unregisterReceiver(ringerModeReceiver)
        activity.volumeControlStream = savedVolumeStream
        handler.removeCallbacksAndMessages(null)
    }
}

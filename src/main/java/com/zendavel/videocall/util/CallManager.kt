package com.zendavel.videocall.util

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import com.zendavel.videocall.R

/**
 * The audio side of a call: the ringback tone while the other end rings, and the phone's audio
 * mode while the call is on.
 */
class CallManager private constructor(private val context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var player: MediaPlayer? = null

    /**
     * Loads the tone: the given sound, else the app's ring. It repeats while looping is set.
     */
    fun prepare(looping: Boolean, sound: Uri?) {
        release()
        player = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING).build())
            if (sound != null) {
                setDataSource(context, sound)
            } else {
                context.resources.openRawResourceFd(R.raw.ring).use { setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            }
            isLooping = looping
            prepare()
        }
    }

    fun start() {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        player?.start()
    }

    fun stop() {
        player?.let {
            if (it.isPlaying) {
                it.stop()
            }
        }
    }

    /**
     * The call is over: the tone stops and the phone's audio mode is back to normal.
     */
    fun hangUp() {
        release()
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    fun release() {
        stop()
        player?.release()
        player = null
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: CallManager? = null

        @JvmStatic
        fun init(context: Context) {
            getInstance(context)
        }

        @JvmStatic
        fun getInstance(context: Context): CallManager =
            instance ?: synchronized(this) {
                instance ?: CallManager(context.applicationContext).also { instance = it }
            }
    }
}

package com.zendavel.videocall.sound

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import org.json.JSONObject

/**
 * The sounds of a call's joystick: a short beep each time the other side moves it.
 */
class SoundManager(context: Context) {
    private var tones = ToneGenerator(AudioManager.STREAM_MUSIC, 50)
    private var released = false

    /**
     * Beeps once for each joystick message.
     */
    fun playJoystickSound(context: Context, body: JSONObject) {
        if (released) {
            tones = ToneGenerator(AudioManager.STREAM_MUSIC, 50)
            released = false
        }
        tones.startTone(ToneGenerator.TONE_PROP_BEEP, 100)
    }

    fun stopAll() {
        if (!released) {
            tones.stopTone()
            tones.release()
            released = true
        }
    }
}

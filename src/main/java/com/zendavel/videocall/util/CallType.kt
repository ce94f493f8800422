package com.zendavel.videocall.util

/**
 * A video call, or a voice-only one.
 */
enum class CallType {
    VIDEO, AUDIO
}

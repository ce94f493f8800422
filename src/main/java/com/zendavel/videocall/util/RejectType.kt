package com.zendavel.videocall.util

/**
 * What kind of call a reject is for.
 */
enum class RejectType {
    NONE, VIDEO_CALL, REMOTE_VIEW, REMOTE_DESKTOP
}

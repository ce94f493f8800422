package com.zendavel.videocall.util

/**
 * Why a call was rejected.
 */
enum class RejectState {
    NONE, USER_REJECT, BUSY, CAMERA_IN_USE, MIC_IN_USE
}

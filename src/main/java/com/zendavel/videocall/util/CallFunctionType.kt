package com.zendavel.videocall.util

/**
 * What a call screen is opened for (the "function_type" extra): an outgoing or incoming video
 * call, or the remote view of a robot.
 */
enum class CallFunctionType {
    VIDEO_CALL_OUTGOING, VIDEO_CALL_INCOMING, REMOTE_VIEW
}

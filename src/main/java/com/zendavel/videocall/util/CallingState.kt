package com.zendavel.videocall.util

/**
 * The states a call screen goes through: ringing ends as ANSWERED, REJECTED, CANCELED, TIMEOUT or
 * FAILED; SUCCESS when the room is joined, COMPLETE when the call is handed on or over.
 */
enum class CallingState {
    ANSWERED, SUCCESS, COMPLETE, REJECTED, CANCELED, TIMEOUT, FAILED
}

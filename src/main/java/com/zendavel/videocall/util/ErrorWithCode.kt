/*
 * Exception that keeps code and reason only in its message, for example "404 Not Found".
 */
package com.zendavel.videocall.util

class ErrorWithCode(code: Int, reason: String) : Exception("$code $reason")

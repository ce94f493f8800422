package com.zendavel.videocall.util

/**
 * A LiveData value that is handled once, such as a one-time request to the screen.
 */
open class Event<out T>(private val content: T) {
    var hasBeenHandled = false
        private set

    /**
     * The content, or null once it has been handled.
     */
    fun getContentIfNotHandled(): T? {
        if (hasBeenHandled) {
            return null
        }
        hasBeenHandled = true
        return content
    }
}

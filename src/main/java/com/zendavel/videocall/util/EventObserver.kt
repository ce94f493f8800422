package com.zendavel.videocall.util

import androidx.lifecycle.Observer

/**
 * Used as an event observer for LiveData events.
 *
 * @see [Event]
 */
class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<out T>> {

    /**
     * Calls the callback only for a non-null event whose getContentIfNotHandled returns content.
     */
    override fun onChanged(event: Event<out T>?) {
        event?.getContentIfNotHandled()?.let { content ->
            onEventUnhandledContent(content)
        }
    }

}

package com.zendavel.afotalk

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * A LiveData that hands each value once to each of its observers: an observer that subscribes
 * later, or again after a configuration change, does not get the last value replayed.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {
    private var version = 0
    private val wrappers = HashMap<Observer<in T>, Observer<T>>()

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        var seen = version
        val wrapper = Observer<T> { t ->
            if (seen < version) {
                seen = version
                observer.onChanged(t)
            }
        }
        wrappers[observer] = wrapper
        super.observe(owner, wrapper)
    }

    override fun removeObserver(observer: Observer<in T>) {
        // Callers remove their own observer; LiveData removes the wrapper when the owner is gone.
        val wrapper: Observer<in T> = wrappers.remove(observer) ?: observer
        wrappers.values.removeAll { it === observer }
        super.removeObserver(wrapper)
    }

    override fun setValue(t: T?) {
        version++
        super.setValue(t)
    }
}

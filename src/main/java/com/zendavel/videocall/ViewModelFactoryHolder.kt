/*
 * Builds the call-screen view models for a ViewModelProvider, passing each one the Application,
 * and keeps one shared factory for the process. getInstance creates the factory lazily, once,
 * under a class lock. create then maps the requested class to a constructor and throws for any
 * class it does not recognise.
 */
package com.zendavel.videocall

import android.annotation.SuppressLint
import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zendavel.videocall.ui.incomingcall.IncomingCallViewModel
import com.zendavel.videocall.ui.outgoingcall.OutgoingCallViewModel
import com.zendavel.videocall.ui.outgoingpeek.OutgoingPeekViewModel
import com.zendavel.videocall.ui.peek.PeekViewModel
import com.zendavel.videocall.ui.videocall.VideoCallViewModel

class ViewModelFactoryHolder
private constructor(private val application: Application) : ViewModelProvider.NewInstanceFactory() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The first branch whose class can be assigned to the requested type wins. The result is
        // cast to T without a check.
        return when {
            modelClass.isAssignableFrom(OutgoingCallViewModel::class.java) -> OutgoingCallViewModel(application)
            modelClass.isAssignableFrom(IncomingCallViewModel::class.java) -> IncomingCallViewModel(application)
            modelClass.isAssignableFrom(VideoCallViewModel::class.java) -> VideoCallViewModel(application)
            modelClass.isAssignableFrom(OutgoingPeekViewModel::class.java) -> OutgoingPeekViewModel(application)
            modelClass.isAssignableFrom(PeekViewModel::class.java) -> PeekViewModel(application)
            else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        } as T
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: ViewModelFactoryHolder? = null

        fun getInstance(application: Application): ViewModelFactoryHolder {
            // The unlocked read skips the lock once the factory is set. The second check inside
            // the lock stops two racing threads from both constructing one. Only the application
            // passed on the first call is kept; later arguments are ignored.
            return instance ?: synchronized(ViewModelFactoryHolder::class.java) {
                instance ?: ViewModelFactoryHolder(application).also { instance = it }
            }
        }
    }
}

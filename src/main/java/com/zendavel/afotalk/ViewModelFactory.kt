/*
 * Creates each view model class a ViewModelProvider asks for, passing it either the activity with
 * the shared DeviceRepository or only the Application. One factory lives in a companion field.
 * getInstance builds it on the first call from the activity it is handed and a repository made
 * from the application context. It returns that same factory until reset clears the field. All
 * view models created in that time therefore share the first activity and its repository.
 */
package com.zendavel.afotalk

import android.annotation.SuppressLint
import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zendavel.afotalk.device.repository.DeviceRepository
import com.zendavel.afotalk.login.AccountListViewModel
import com.zendavel.afotalk.login.DeviceBindViewModel
import com.zendavel.afotalk.remotedesktop.RemoteDesktopViewModel
import com.zendavel.afotalk.remotedesktop.RemoteDesktopViewModel2
import com.zendavel.afotalk.setting.user.AccountInfoViewModel
import com.zendavel.afotalk.setting.user.AdvancedSettingViewModel
import com.zendavel.afotalk.setting.user.DeviceAvatarViewModel
import com.zendavel.afotalk.setting.user.DeviceInfoViewModel
import com.zendavel.afotalk.setting.user.FeedbackViewModel
import com.zendavel.afotalk.setting.user.SupportInfoViewModel
import com.zendavel.afotalk.notification.NotificationViewModel
import com.zendavel.afotalk.setting.afobot.AfoBotDetailViewModel
import com.zendavel.afotalk.setting.afobot.AfoBotMemberViewModel

/**
 * Builds the app's view models, each with the activity it serves (or its Application) and the
 * shared DeviceRepository. A view model outlives a recreated screen, so the screen sets its
 * activity again each time it is made. One factory per activity: MainActivity resets it when it
 * is created and destroyed.
 */
class ViewModelFactory private constructor(
    private val activity: Activity,
    private val repository: DeviceRepository
) : ViewModelProvider.NewInstanceFactory() {

    /**
     * isAssignableFrom(X) holds when modelClass is X or a supertype of X, so the X built in that
     * branch is a T and the unchecked cast holds.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return with(modelClass) {
            // Branches are tested top to bottom and the first match wins, which matters only if a
            // requested class is a supertype of more than one listed class.
            when {
                // Each area adds its view models here, for example:
                // isAssignableFrom(AfoBotViewModel::class.java) -> AfoBotViewModel(activity, repository)
                // isAssignableFrom(AdvancedSettingViewModel::class.java) -> AdvancedSettingViewModel(activity.application)
                isAssignableFrom(AdvancedSettingViewModel::class.java) -> AdvancedSettingViewModel(activity.application)
                isAssignableFrom(FeedbackViewModel::class.java) -> FeedbackViewModel(activity, repository)
                isAssignableFrom(AccountInfoViewModel::class.java) -> AccountInfoViewModel(activity, repository)
                isAssignableFrom(DeviceAvatarViewModel::class.java) -> DeviceAvatarViewModel(activity, repository)
                isAssignableFrom(DeviceInfoViewModel::class.java) -> DeviceInfoViewModel(activity, repository)
                isAssignableFrom(SupportInfoViewModel::class.java) -> SupportInfoViewModel(activity, repository)
                // Both remote desktop view models get only the Application, not the activity or
                // the repository.
                isAssignableFrom(RemoteDesktopViewModel::class.java) -> RemoteDesktopViewModel(activity.application)
                isAssignableFrom(RemoteDesktopViewModel2::class.java) -> RemoteDesktopViewModel2(activity.application)
                isAssignableFrom(AccountListViewModel::class.java) -> AccountListViewModel(activity, repository)
                isAssignableFrom(DeviceBindViewModel::class.java) -> DeviceBindViewModel(activity, repository)
                // Two classes share the name AfoBotViewModel, one in main and one in qrscanner, so
                // both are written out in full and each gets its own branch.
                isAssignableFrom(com.zendavel.afotalk.main.AfoBotViewModel::class.java) -> com.zendavel.afotalk.main.AfoBotViewModel(activity, repository)
                isAssignableFrom(com.zendavel.afotalk.qrscanner.AfoBotViewModel::class.java) -> com.zendavel.afotalk.qrscanner.AfoBotViewModel(activity, repository)
                isAssignableFrom(NotificationViewModel::class.java) -> NotificationViewModel(activity, repository)
                isAssignableFrom(AfoBotDetailViewModel::class.java) -> AfoBotDetailViewModel(activity, repository)
                isAssignableFrom(AfoBotMemberViewModel::class.java) -> AfoBotMemberViewModel(activity, repository)
                else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
            }
        } as T
    }

    companion object {
        /**
         * The field holds an Activity, which lint flags on a static; reset drops the reference so
         * this field no longer keeps the activity alive.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: ViewModelFactory? = null

        /**
         * Double-checked: the volatile read skips the lock once a factory exists, and the second
         * check under the lock stops two threads that both saw null from making two factories.
         */
        @JvmStatic
        fun getInstance(activity: Activity): ViewModelFactory =
            instance ?: synchronized(ViewModelFactory::class.java) {
                // Whichever activity arrives first is the one kept; a later call with another
                // activity gets this same factory until reset.
                instance ?: ViewModelFactory(activity, RepositoryProvider.createRepository(activity.applicationContext))
                    .also { instance = it }
            }

        /**
         * The next getInstance builds a new factory for the activity it is given.
         */
        @JvmStatic
        fun reset() {
            // Only clears the field; view models already made keep the activity and repository
            // they were built with.
            instance = null
        }
    }
}

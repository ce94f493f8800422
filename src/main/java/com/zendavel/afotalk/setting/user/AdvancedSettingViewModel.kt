/*
 * Handles the advanced-setting switches through one shared checked-change callback that dispatches
 * on the button's view id. The crashlytics switch is saved to app preferences and mirrored in a
 * LiveData seeded from the stored value. The rating and ringtone switches only write to the
 * video-call settings store and have no LiveData.
 */
package com.zendavel.afotalk.setting.user

import android.app.Application
import android.widget.CompoundButton
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.zendavel.afotalk.R
import com.zendavel.afotalk.utils.AppPreferences
import com.zendavel.videocall.util.SettingsPreferences
import timber.log.Timber

class AdvancedSettingViewModel(val context: Application) : AndroidViewModel(context) {
    val prefs: AppPreferences by lazy { AppPreferences.getOrCreate(context) }
    /**
     * Reading the stored flag here resolves the lazy prefs during construction.
     */
    private val crashlyticsEnabled = MutableLiveData<Boolean>(prefs.prefCrashlyticsEnabled)

    fun getCrashlyticsEnabled(): MutableLiveData<Boolean> {
        return crashlyticsEnabled
    }

    fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        Timber.d("onCheckedChanged ${button.id} isChecked $isChecked")
        // Buttons with any other id are logged but otherwise ignored.
        when (button.id) {
            R.id.advanced_setting_crashlytics_switch -> {
                prefs.prefCrashlyticsEnabled = isChecked
                crashlyticsEnabled.value = isChecked
            }
            R.id.advanced_setting_rating_switch -> {
                SettingsPreferences.getInstance(context).setRatingPageEnabled(isChecked)
            }
            R.id.advanced_setting_ringtone_switch -> {
                SettingsPreferences.getInstance(context).setRingtoneEnabled(isChecked)
            }
        }
    }
}

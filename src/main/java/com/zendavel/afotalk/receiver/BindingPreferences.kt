/*
 * Keeps three boolean flags in one private SharedPreferences file, reached through one shared
 * instance from get. Each write uses commit, so it is stored before the setter returns.
 */
package com.zendavel.afotalk.receiver

import android.content.Context
import android.content.SharedPreferences

class BindingPreferences private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun isBound(): Boolean = prefs.getBoolean(IS_BOUND, false)

    fun isCheckedIn(): Boolean = prefs.getBoolean(IS_CHECKED_IN, false)

    fun isUpgradedToV2(): Boolean = prefs.getBoolean(UPGRADED_TO_V2, false)

    fun setBound(value: Boolean) {
        prefs.edit().putBoolean(IS_BOUND, value).commit()
    }

    /**
     * Setting checked-in to false also clears the bound flag, so the device is never left bound
     * while not checked in; setting it true leaves bound as it is.
     */
    fun setCheckedIn(value: Boolean) {
        prefs.edit().putBoolean(IS_CHECKED_IN, value).commit()

        if (!value) {
            setBound(value);
        }
    }

    fun setUpgradedToV2(value: Boolean) {
        prefs.edit().putBoolean(UPGRADED_TO_V2, value).commit()
    }

    /**
     * Returns commit's result; after a successful clear every getter reads false again.
     */
    fun clearAll(): Boolean {
        return prefs.edit().clear().commit()
    }

    companion object BindingPreferencesFactory {
        private var instance: BindingPreferences? = null
        private const val FILE_NAME = "com.zendavel.afotalk.binding.prefs"
        private const val IS_CHECKED_IN = FILE_NAME + ".IS_CHECKED_IN"
        private const val IS_BOUND = FILE_NAME + ".IS_BOUND"
        private const val UPGRADED_TO_V2 = FILE_NAME + ".UPGRADED_TO_V2"

        /**
         * The first call builds the instance from its context; later calls return that instance
         * and ignore their own context.
         */
        fun get(context: Context): BindingPreferences {
            var preferences = instance
            if (preferences == null) {
                preferences = BindingPreferences(context)
                instance = preferences
            }
            return preferences
        }
    }
}

/*
 * Turns failures from network calls into dialogs shown over an Activity, or into a callback for
 * API error codes. onError picks a case by exception type and, for HTTP errors, by status code; a
 * 400 body is parsed as APIError and passed to handleError, which either shows "(code) message" or
 * hands code and message to the caller's callback. Every dialog goes through showMessageDialog,
 * which casts the activity to AppCompatActivity and adds a Settings button when the text equals
 * the no-network string. Error code 1020003, when the token was not refreshed, gets a logout
 * listener that clears the session and restarts at LoginActivity.
 */
package com.zendavel.afotalk.data.source.remote.errorhandle

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import app.logging.Logger
import com.zendavel.afotalk.R
import com.zendavel.afotalk.data.remote.APIError
import com.zendavel.afotalk.dialog.MsgDialogFragment
import com.zendavel.afotalk.login.LoginActivity
import com.zendavel.afotalk.utils.SessionCleaner
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

class ApiErrorHandler {

    companion object {

        @Throws(IOException::class)
        fun onError(activity: Activity, throwable: Throwable, isTokenRefreshed: Boolean = false,
                    callback: ((Int, String) -> Unit)? = null) {

            // Every throwable is logged first, so cases that show nothing still leave a log line.
            Logger.log(throwable.message)
            // Throwables of any other type, and HTTP codes other than 400, 409 and 500 to 599, are
            // only logged.
            when (throwable) {
                is OfflineException -> {
                    val message = activity.getString(R.string.dialog_msg_no_network)
                    showMessageDialog(activity, message)
                }
                is UnknownHostException -> {
                    val message = activity.getString(R.string.dialog_msg_no_network)
                    showMessageDialog(activity, message)
                }
                is SocketTimeoutException -> {
                    // Timeouts are ignored
                }
                is HttpException -> {
                    when (throwable.code()) {
                        HttpURLConnection.HTTP_BAD_REQUEST -> {
                            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                            val jsonAdapter = moshi.adapter(APIError::class.java)
                            // The raw error body is read as a string; the chain yields null when
                            // there is no response or no error body.
                            val errorBody = throwable.response()?.errorBody()?.string()
                            // Parse failures from fromJson propagate out of onError, which is why
                            // it is marked @Throws; a JSON literal null gives a null apiError, and
                            // then nothing is shown.
                            val apiError = jsonAdapter.fromJson(errorBody)
                            apiError?.let {
                                handleError(activity, it, isTokenRefreshed, callback)
                            }
                        }
                        HttpURLConnection.HTTP_CONFLICT -> {
                            val message = activity.getString(R.string.dialog_msg_system_busy)
                            showMessageDialog(activity, message)
                        }
                        in 500..599 -> {
                            // The status code fills the string's format argument, so a 503
                            // response puts 503 into the message.
                            val message = activity.getString(R.string.server_error_please_try_again_later, throwable.code())
                            showMessageDialog(activity, message)
                        }
                    }
                }
            }
        }

        private fun handleError(activity: Activity, apiError: APIError, isTokenRefreshed: Boolean = false,
                                callback: ((Int, String) -> Unit)?) {
            val code = apiError.code
            when (code) {
                // The account was signed in on another device
                1020003 -> {
                    // With a refreshed token this code is handled like any other error; without
                    // one the user sees the localized message, and tapping the button logs out.
                    if (isTokenRefreshed) {
                        // show afo message
                        if (callback == null) {
                            showMessageDialog(activity, "(${apiError.code}) ${apiError.message}")
                        } else {
                            callback.invoke(apiError.code!!, apiError.message!!)
                        }
                    } else {
                        val message = activity.getString(R.string.dialog_msg_afocode_signed_in_other_device)
                        // logout builds the listener now, but it runs only when the dialog button
                        // is tapped.
                        showMessageDialog(activity, message, logout(activity))
                    }
                }
                else -> {
                    // show afo message
                    if (callback == null) {
                        showMessageDialog(activity, "(${apiError.code}) ${apiError.message}")
                    } else {
                        callback.invoke(apiError.code!!, apiError.message!!)
                    }
                }
            }
        }

        private fun showMessageDialog(activity: Activity, message: String, listener: DialogInterface.OnClickListener? = null) {
            val builder = MsgDialogFragment.Builder()
            builder.setTitle(message)
            // The layout is chosen by comparing the text itself, so any caller passing exactly the
            // no-network string gets the two-button form.
            if (message == activity.getString(R.string.dialog_msg_no_network)) {
                val negativeButtonText = activity.getString(R.string.talksettings_close)
                // In the no-network form the caller's listener goes to the negative Close button,
                // and the positive button opens the app details screen.
                builder.setNegativeButton(negativeButtonText, listener)
                val positiveButtonText = activity.getString(R.string.dialog_settings)
                builder.setPositiveButton(positiveButtonText, DialogInterface.OnClickListener { _, _ ->
                    showInstalledAppDetails(activity)
                })
                // Only this branch sets cancelable; the single-button form keeps the builder's
                // default.
                builder.setCancelable(true)
            } else {
                val positiveButtonText = activity.getString(R.string.talksettings_close)
                builder.setPositiveButton(positiveButtonText, listener)
            }
            // A non-AppCompat activity makes this cast throw ClassCastException.
            val fragmentManager = (activity as AppCompatActivity).supportFragmentManager
            builder.show(fragmentManager, "AlertDialog")
        }

        private fun logout(activity: Activity): DialogInterface.OnClickListener {
            return DialogInterface.OnClickListener { _, _ ->
                SessionCleaner.cleanUp(activity)
                // CLEAR_TASK together with NEW_TASK drops the current task, so Back cannot return
                // to the signed-out screens.
                val intent = Intent(activity, LoginActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            }
        }

        fun showInstalledAppDetails(context: Context) {
            val packageName = context.packageName
            // Pinning this component targets the system Settings app details screen; if that
            // activity is absent, the plain details action is resolved instead.
            val applicationInfo = ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails")
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // The "package:" URI names this app as the one whose details screen opens.
            val uri = Uri.parse("package:$packageName")
            intent.data = uri
            intent.component = applicationInfo
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                intent.component = null
                // This retry is not guarded, so a second ActivityNotFoundException reaches the
                // caller.
                context.startActivity(intent)
            }
        }

    }

}

/*
 * Adds Activity extensions that switch system bar visibility and show toasts from any thread. A
 * toast call made off the main thread is posted to the UI thread, and the toast is skipped if the
 * activity is destroyed by the time it would show.
 */
package com.zendavel.afotalk.util

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.zendavel.afotalk.platform.isJellyBeanMr1OrLater
import com.zendavel.afotalk.platform.isMainThread

fun AppCompatActivity.hideStatusActionBarNavigation() {
    val actionBar = supportActionBar
    if (actionBar != null) {
        actionBar.hide()
    }

    //hide navigation and status bar
    with(window.decorView) {
        // The plain IMMERSIVE flag is used rather than the sticky one, so a swipe that reveals the
        // bars clears these flags.
        systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LOW_PROFILE
    }
}

fun AppCompatActivity.showActionBarHideNavigation() {
    val actionBar = supportActionBar
    if (actionBar != null) {
        actionBar.show()
    }

    //show status bar and hide navigation
    with(window.decorView) {
        // FULLSCREEN is left out, so the status bar shows while navigation stays hidden.
        // IMMERSIVE_STICKY hides bars again after a swipe reveals them, and LAYOUT_STABLE keeps
        // content insets fixed while that happens.
        systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    Log.i("activity", "showActionBarHideNavigation, window.decorView.systemUiVisibility = " + window.decorView.systemUiVisibility)
}

/**
 * isDestroyed exists only from API 17, so older devices always get false here and their toasts are
 * never suppressed.
 */
fun Activity.isActivityDestroyed(): Boolean {
    return (isJellyBeanMr1OrLater() && isDestroyed)
}

private fun showToastResourceNow(activity: Activity, resId: Int, duration: Int) {
    if (!activity.isActivityDestroyed()) {
        Toast.makeText(activity.applicationContext, resId, duration).apply {
            show()
        }
    }
}

private fun showToastMessageNow(activity: Activity, message: String, duration: Int) {
    if (!activity.isActivityDestroyed()) {
        Toast.makeText(activity.applicationContext, message, duration).apply {
            show()
        }
    }
}

/**
 * On a background thread the toast is posted to the UI thread, and the destroyed check runs only
 * when the toast is about to show.
 */
fun Activity.toast(resId: Int, duration: Int = Toast.LENGTH_SHORT) {
    if (isMainThread()) {
        showToastResourceNow(this, resId, duration)
    } else {
        runOnUiThread {
            showToastResourceNow(this, resId, duration)
        }
    }
}

fun Activity.toast(msg: String, duration: Int = Toast.LENGTH_SHORT) {
    if (isMainThread()) {
        showToastMessageNow(this, msg, duration)
    } else {
        runOnUiThread {
            showToastMessageNow(this, msg, duration)
        }
    }
}

/*
 * Extension functions give any AppCompatActivity shared helpers for putting fragments into a
 * container, getting view models from the app's factory and showing a one-button message dialog.
 * Only addFragment reads and writes the file-level lastClickTime, so calls from any activity share
 * one timer.
 */
package com.zendavel.afotalk.helpers

import timber.log.Timber
import android.content.DialogInterface
import android.os.SystemClock
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders
import com.zendavel.afotalk.R
import com.zendavel.afotalk.ViewModelFactory
import com.zendavel.afotalk.dialog.MsgDialogFragment

fun AppCompatActivity.addFragment(fragment: Fragment, @IdRes frameId: Int) {
    // The class's simple name serves as both the lookup tag and the back stack entry name, so only
    // one instance of each fragment class is added while it is still found.
    val tag=fragment.javaClass.simpleName
    val temptime = SystemClock.elapsedRealtime()
    // Ignore calls arriving within 500 ms of the previous one
    if (temptime - lastClickTime < 500) {
        Timber.e("Avoid double click!")
        return
    }
    // The time is stored only after a call passes the check. With calls at 1000, 1300 and 1600 ms,
    // the call at 1300 is dropped and lastClickTime stays 1000, so the call at 1600 (600 ms later)
    // is accepted.
    lastClickTime = SystemClock.elapsedRealtime()
    val result = supportFragmentManager.findFragmentByTag(tag)
    // If a fragment with this tag already exists, nothing is added, but the throttle time has
    // still been updated.
    if (result == null) {
        supportFragmentManager.beginTransaction().apply {
            addToBackStack(tag)
            setCustomAnimations(
                R.anim.fade_in,
                R.anim.fade_out
            )
            add(frameId, fragment, tag)
        }.commit()
    }
}

fun AppCompatActivity.replaceFragment(fragment: Fragment, @IdRes frameId: Int) {
    supportFragmentManager.beginTransaction().apply {
        // No tag or back stack entry is set, so pressing Back does not undo this replace, and
        // addFragment cannot find the fragment by tag.
        replace(frameId, fragment)
    }.commit()
}
private var lastClickTime: Long = 0
/**
 * The view model is scoped to this activity, and the factory is given the activity.
 */
fun <T: ViewModel> AppCompatActivity.obtainViewModel(viewModelClass: Class<T>) =
    ViewModelProviders.of(this, ViewModelFactory.getInstance(this)).get(viewModelClass)

fun AppCompatActivity.showMessageDialog(msg: String, clickListener: DialogInterface.OnClickListener? = null) {
    val builder = MsgDialogFragment.Builder()
    builder.setTitle(msg)
    builder.setPositiveButton(getString(R.string.talksettings_close),clickListener)
    builder.show(this.supportFragmentManager, "AlertDialog")
}

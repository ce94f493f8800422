/*
 * Each function only forwards to the extension of the same name, called on its first argument, and
 * returns its result; none adds behaviour of its own.
 */
package com.zendavel.afotalk.helpers

import android.app.Activity
import android.content.DialogInterface
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel

/*
 * The helpers of ActivityFragmentKt and FragmentUiKt in the form many screens call them: with the
 * receiver as the first argument.
 */

fun addFragment(activity: AppCompatActivity, fragment: Fragment, @IdRes frameId: Int) =
    activity.addFragment(fragment, frameId)

fun replaceFragment(activity: AppCompatActivity, fragment: Fragment, @IdRes frameId: Int) =
    activity.replaceFragment(fragment, frameId)

fun <T : ViewModel> obtainViewModel(activity: AppCompatActivity, viewModelClass: Class<T>) =
    activity.obtainViewModel(viewModelClass)

/**
 * receiver and fragment are passed on separately and need not be the same fragment.
 */
fun <T : ViewModel> obtainViewModel(receiver: Fragment, fragment: Fragment, viewModelClass: Class<T>) =
    receiver.obtainViewModel(fragment, viewModelClass)

fun showMessageDialog(activity: AppCompatActivity, msg: String, clickListener: DialogInterface.OnClickListener? = null) =
    activity.showMessageDialog(msg, clickListener)

/**
 * clickListener defaults to null, as in the activity form above, and is passed on as it is.
 */
fun showMessageDialog(fragment: Fragment, activity: Activity, msg: String, clickListener: DialogInterface.OnClickListener? = null) =
    fragment.showMessageDialog(activity, msg, clickListener)

/**
 * Passes both the fragment and the activity on unchanged.
 */
fun closeKeyboard(fragment: Fragment, activity: Activity) = fragment.closeKeyboard(activity)

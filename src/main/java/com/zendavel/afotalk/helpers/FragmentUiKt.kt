/*
 * Fragment extensions hide the soft keyboard, get view models and show a one-button message
 * dialog. Each takes the activity or fragment to use as an argument instead of relying only on the
 * receiver.
 */
package com.zendavel.afotalk.helpers

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders
import com.zendavel.afotalk.R
import com.zendavel.afotalk.ViewModelFactory
import com.zendavel.afotalk.dialog.MsgDialogFragment

fun Fragment.closeKeyboard(activity: Activity){
    // peekDecorView returns null when no decor view has been created yet, and in that case the
    // keyboard is left as it is.
    val view = activity.window.peekDecorView()
    if (view != null) {
        val inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(
            view.windowToken, 0
        )
    }
}

fun <T: ViewModel> Fragment.obtainViewModel(fragment: Fragment,viewModelClass: Class<T>) =
    ViewModelProviders.of(fragment, ViewModelFactory.getInstance(activity!!)).get(viewModelClass)


fun Fragment.showMessageDialog(activity:Activity,msg:String, clickListener: DialogInterface.OnClickListener? = null) {
    val builder = MsgDialogFragment.Builder()
    builder.setTitle(msg)
    builder.setPositiveButton(activity.getString(R.string.talksettings_close),clickListener)
    // The activity must be an AppCompatActivity, or the cast throws a ClassCastException.
    builder.show((activity as AppCompatActivity).supportFragmentManager, "AlertDialog")
}

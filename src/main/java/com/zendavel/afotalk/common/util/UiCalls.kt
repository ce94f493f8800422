package com.zendavel.afotalk.common.util

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import com.zendavel.afotalk.util.hideStatusActionBarNavigation
import com.zendavel.afotalk.util.showActionBarHideNavigation
import com.zendavel.afotalk.util.toast

/*
 * The helpers of ActivityUtilsKt in the form the album viewer calls them.
 */

fun showActionBarAndHideNavigation(activity: AppCompatActivity) = activity.showActionBarHideNavigation()

fun hideActionBarAndSystemUi(activity: AppCompatActivity) = activity.hideStatusActionBarNavigation()

fun Activity.showToastResource(resId: Int) = toast(resId)

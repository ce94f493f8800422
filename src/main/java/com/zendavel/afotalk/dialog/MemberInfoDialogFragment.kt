/*
 * Builds a dialog in the app dialog theme with the dialog_friend_info layout, and reads the
 * clicked member's AfotalkDeviceInfo from a MemberInfoProvider while the dialog is created. show
 * adds the fragment through its own transaction only when the manager holds no fragment under the
 * same tag, so repeated calls with one tag give one dialog. onDestroyView empties the view cache
 * when the view goes away.
 */
package com.zendavel.afotalk.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.zendavel.afotalk.R
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import com.nostra13.universalimageloader.core.DisplayImageOptions

@SuppressLint("ValidFragment")
class MemberInfoDialogFragment : DialogFragment() {

    /**
     * MemberInfoProvider - get the member data which user click.
     */
    private var memberInfo: MemberInfoProvider? = null

    private var viewCache:HashMap<Int, View>? = null

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The !! relies on onCreateDialog running while the fragment is attached; when it is
        // detached, activity is null and this throws.
        val activity = activity!!
        val dialog = Dialog(activity, R.style.My_Theme_AppCompat_Dialog)
        dialog.setContentView(R.layout.dialog_friend_info)

        val options = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build()
        val afotalkDeviceInfo: AfotalkDeviceInfo
        afotalkDeviceInfo = memberInfo!!.getMemberData()
        return dialog
    }

    /**
     * Adds the dialog only if no fragment with the same tag is present.
     *
     * @param manager fragment manager
     * @param tag     tag
     */
    override fun show(manager: FragmentManager, tag: String?) {
        val ft: FragmentTransaction
        if (manager.findFragmentByTag(tag) == null) {
            ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commit()
        }
    }

    /**
     * Clear find view cache
     */
    fun clearViewCache() {
        // The null check lets this run before any cache map exists; clear empties the map but
        // keeps it for reuse.
        if (viewCache != null) viewCache!!.clear()
    }

    /**
     * MemberInfoProvider - get the member data which user click.
     */
    class MemberInfoProvider {
        fun getMemberData(): AfotalkDeviceInfo {
            throw NullPointerException()
        }
    }
}

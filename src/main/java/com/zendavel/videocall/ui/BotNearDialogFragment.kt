/*
 * Builds the dialog straight from a layout and wires its single button to dismiss it. The fragment
 * keeps no reference to the dialog, and the click listener holds only the dialog. cachedViews is
 * emptied when the view is destroyed, but nothing here fills it.
 */
package com.zendavel.videocall.ui

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.zendavel.videocall.LayoutIds
import com.zendavel.videocall.StyleIds
import com.zendavel.videocall.ViewIdConstants

class BotNearDialogFragment : DialogFragment() {
    private var cachedViews: HashMap<Any, Any>? = null

    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity(), StyleIds.AppCompat_Dialog)
        dialog.setContentView(LayoutIds.dialog_bot_near)
        val button = dialog.findViewById<Button>(ViewIdConstants.dialog_bot_near_normal_button)
        // The listener captures the Dialog itself rather than the fragment, so a click only
        // dismisses the dialog.
        button.setOnClickListener(DismissClickListener(dialog))
        return dialog
    }

    fun clearCachedViews() {
        cachedViews?.clear()
    }

    private class DismissClickListener(private val dialog: Dialog) :
        View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }
}

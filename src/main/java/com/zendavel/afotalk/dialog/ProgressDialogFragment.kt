/*
 * Shows a progress dialog with the dialog_layout_progress layout that the user cannot close, so
 * the caller has to dismiss it; show adds it only when no fragment with the same tag is present.
 */
package com.zendavel.afotalk.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.zendavel.afotalk.R

class ProgressDialogFragment : DialogFragment() {

    private var viewCache:HashMap<Int, View>? = null

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is set in onCreate, before the dialog exists, so back presses and outside touches
        // are ignored from the start.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), R.style.My_Theme_AppCompat_Dialog)
        dialog.setContentView(R.layout.dialog_layout_progress)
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
            // commit schedules the transaction rather than running it at once, so the tag can be
            // found only after the transaction runs.
            ft.commit()
        }
    }

    /**
     * Clear find view cache
     */
    fun clearViewCache() {
        if (viewCache != null) viewCache!!.clear()
    }
}

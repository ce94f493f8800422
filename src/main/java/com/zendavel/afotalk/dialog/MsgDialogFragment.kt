/*
 * Shows a message dialog whose title, button texts, click listeners, cancel behaviour and button
 * styling come from a Builder. The Builder collects values through chained setters, and build
 * hands that same Builder object to the private constructor, so onCreateDialog reads the values at
 * the moment the dialog is made. Each button that has text runs its listener and then dismisses; a
 * button without text is hidden. show adds the fragment only when its tag is free, and an instance
 * restored by the system is closed at once because the Builder values are not kept in the fragment
 * arguments.
 */
package com.zendavel.afotalk.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.zendavel.afotalk.R
import com.zendavel.afotalk.ViewIdResources

@SuppressLint("ValidFragment")
class MsgDialogFragment private constructor(private val params: Builder) : DialogFragment() {

    // The system uses this to recreate a shown dialog after a rotation or restart; onCreate closes it.
    constructor() : this(Builder())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored instance holds an empty Builder with a null title and both button texts null,
        // so both buttons would be hidden and no listener could run.
        if (savedInstanceState != null) dismiss()
    }

    private var viewCache:HashMap<Int, View>? = null

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity!!
        val dialog = Dialog(activity, R.style.My_Theme_AppCompat_Dialog)
        // isCancelable defaults to false in the Builder, so unless setCancelable(true) was called,
        // back presses and outside touches do not close the dialog.
        isCancelable = params.isCancelable
        dialog.setContentView(R.layout.system_dialog_fragment)

        val device_name_text = dialog.findViewById<TextView>(ViewIdResources.notification_title)
        device_name_text.text = params.title
        // A missing positive text hides only the button, while a missing negative text hides its
        // whole surrounding layout.
        if (params.positiveText == null) {
            val positive = dialog.findViewById<Button>(ViewIdResources.positive)
            positive.visibility = View.GONE
        } else {
            val positive = dialog.findViewById<Button>(ViewIdResources.positive)
            positive.text = params.positiveText
            dialog.findViewById<Button>(ViewIdResources.positive).setOnClickListener { v: View? ->
                val positiveListener = params.positiveListener
                positiveListener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
                // dismiss runs after the listener, so the dialog closes even when no listener was
                // given.
                dismiss()
            }
        }
        if (params.negativeText == null) {
            val negative_layout = dialog.findViewById<RelativeLayout>(ViewIdResources.negative_layout)
            negative_layout.visibility = View.GONE
        } else {
            val negative = dialog.findViewById<Button>(ViewIdResources.negative)
            negative.text = params.negativeText
            dialog.findViewById<Button>(ViewIdResources.negative).setOnClickListener { v: View? ->
                val negativeListener = params.negativeListener
                negativeListener?.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
                dismiss()
            }
        }
        // The report row in this shared layout is hidden for every message dialog.
        val report_layout = dialog.findViewById<RelativeLayout>(ViewIdResources.report_layout)
        report_layout.visibility = View.GONE
        // Destructive mode gives the positive button the reject background and the negative one
        // the agree background; it is applied even to a hidden button.
        if (params.isDestructive) {
            dialog.findViewById<Button>(ViewIdResources.positive).setBackgroundResource(R.drawable.dialog_reject_button)
            dialog.findViewById<Button>(ViewIdResources.negative).setBackgroundResource(R.drawable.dialog_agree_button)
        }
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
        if (viewCache != null) viewCache!!.clear()
    }

    /**
     * Initialize the params
     */
    class Builder {
        /**
         * Each property can be read by the fragment but is set only through the chained methods
         * below, each of which returns this.
         */
        var title: String? = null
            private set
        var positiveText: String? = null
            private set
        var negativeText: String? = null
            private set
        var positiveListener: DialogInterface.OnClickListener? = null
            private set
        var negativeListener: DialogInterface.OnClickListener? = null
            private set
        var isCancelable: Boolean = false
            private set
        var isDestructive: Boolean = false
            private set

        /**
         * Set the Dialog title
         *
         * @param text the dialog title
         */
        fun setTitle(text: String): Builder {
            this.title = text
            return this
        }

        /**
         * Set the setNegativeButton
         *
         * @param text     text
         * @param listener the listener
         */
        fun setNegativeButton(
            text: String,
            listener: DialogInterface.OnClickListener? = null
        ): Builder {
            this.negativeText = text
            this.negativeListener = listener
            return this
        }

        /**
         * Set the setPositiveButton
         *
         * @param text     text
         * @param listener the listener
         */
        fun setPositiveButton(
            text: String,
            listener: DialogInterface.OnClickListener? = null
        ): Builder {
            this.positiveText = text
            this.positiveListener = listener
            return this
        }

        /**
         * Set the cancelable
         *
         * @param cancelable the cancelable
         */
        fun setCancelable(cancelable: Boolean): Builder {
            this.isCancelable = cancelable
            return this
        }

        /**
         * Set the Destructive; swaps the button backgrounds
         *
         * @param destructive the Destructive
         */
        fun setDestructive(destructive: Boolean): Builder {
            this.isDestructive = destructive
            return this
        }

        /**
         * Build the dialog fragment
         */
        fun build(): MsgDialogFragment {
            // Every call makes a new fragment that shares this Builder, so setter calls made after
            // build but before the dialog is created still show up in it.
            return MsgDialogFragment(this)
        }

        /**
         * Build and show the dialog
         *
         * @param fragmentManager fragment manager
         * @param tag             tag
         */
        fun show(fragmentManager: FragmentManager, tag: String) {
            // This goes through the fragment's show override, so a second call with a tag already
            // in the manager adds nothing.
            build().show(fragmentManager, tag)
        }
    }
}

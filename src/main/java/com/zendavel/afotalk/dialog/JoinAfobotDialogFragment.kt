/*
 * Shows a dialog that names an afobot device by name and code and offers agree and reject buttons,
 * all taken from a Builder of texts, listeners and a cancelable flag. The fragment keeps the
 * Builder. onCreateDialog calls create, which builds a themed Dialog from the layout and fills it
 * from the Builder. Each button calls its listener with the Dialog and a positive or negative
 * button code, then dismisses the fragment. show adds the fragment only when no fragment with that
 * tag exists, and an instance the system recreates is closed in onCreate.
 */
package com.zendavel.afotalk.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.zendavel.afotalk.R
import com.zendavel.afotalk.ViewIdResources

/**
 * Suppresses the lint check for a fragment with a constructor that takes arguments (the builder).
 */
@SuppressLint("ValidFragment")
class JoinAfobotDialogFragment private constructor(private val builder: Builder) : DialogFragment() {

    // The system uses this to recreate a shown dialog after a rotation or restart; onCreate closes it.
    constructor() : this(Builder())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null bundle means this rebuilt instance has a default Builder with blank texts and
        // no listeners, so it is closed.
        if (savedInstanceState != null) dismiss()
    }

    private fun create(savedInstanceState: Bundle?): Dialog? {
        // activity!! throws if the fragment is not attached; onCreateDialog runs while it is
        // attached.
        val context = activity!!
        val dialog = Dialog(context, R.style.My_Theme_AppCompat_Dialog).apply {
            // The flag is set on the fragment, and DialogFragment passes it on to the Dialog it
            // shows. The default of false keeps the dialog open on back presses.
            this@JoinAfobotDialogFragment.isCancelable = builder.isCancelable

            setContentView(R.layout.dialog_check_added_afobot)

            // -1 marks an unset icon; with it the layout's own image stays.
            if (builder.iconRes != -1) {
                findViewById<ImageView>(ViewIdResources.title_image).setImageResource(builder.iconRes)
            }

            findViewById<TextView>(ViewIdResources.notification_title).text = builder.title

            findViewById<TextView>(ViewIdResources.device_name).text = builder.deviceName
            findViewById<TextView>(ViewIdResources.device_code).text = builder.deviceCode

            // A null text keeps the button text from the layout.
            builder.agreeText?.let {
                findViewById<Button>(ViewIdResources.agree).text = (it)
            }

            builder.rejectText?.let {
                findViewById<Button>(ViewIdResources.reject).text = (it)
            }

            // Inside apply, this is the Dialog, so listeners receive the Dialog and
            // BUTTON_POSITIVE or BUTTON_NEGATIVE. The fragment dismisses after the call whether or
            // not a listener is set.
            findViewById<Button>(ViewIdResources.agree).setOnClickListener { view ->
                builder.agreeListener?.onClick(this, DialogInterface.BUTTON_POSITIVE)
                this@JoinAfobotDialogFragment.dismiss()
            }
            findViewById<Button>(ViewIdResources.reject).setOnClickListener { view ->
                builder.rejectListener?.onClick(this, DialogInterface.BUTTON_NEGATIVE)
                this@JoinAfobotDialogFragment.dismiss()
            }
        }

        return dialog
    }

    class Builder {
        var deviceCode = ""
            private set

        fun setDeviceCode(text: String): Builder {
            this.deviceCode = text
            return this
        }

        var deviceName = ""
            private set

        fun setDeviceName(text: String): Builder {
            this.deviceName = text
            return this
        }

        var iconRes = -1
            private set
        var title = ""
            private set

        fun setTitle(text: String): Builder {
            this.title = text
            return this
        }

        var rejectListener: DialogInterface.OnClickListener? = null
            private set

        fun setRejectListener(listener: DialogInterface.OnClickListener): Builder {
            this.rejectListener = listener
            return this
        }

        var rejectText: String? = null
            private set

        var agreeListener: DialogInterface.OnClickListener? = null
            private set

        fun setAgreeListener(listener: DialogInterface.OnClickListener): Builder {
            this.agreeListener = listener
            return this
        }

        var agreeText: String? = null
            private set
        var isCancelable = false
            private set

        fun setCancelable(isCancelable: Boolean): Builder {
            this.isCancelable = isCancelable
            return this
        }

        /**
         * Builds a new fragment on each call; the tag check in the overridden show decides whether
         * it is actually added.
         */
        fun show(fragmentManager: FragmentManager, tag: String) {
            build().show(fragmentManager, tag)
        }

        fun build(): JoinAfobotDialogFragment {
            return JoinAfobotDialogFragment(this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun show(fragmentManager: FragmentManager, tag: String?) {
        // Only add the dialog when no fragment with this tag is present yet
        if (fragmentManager.findFragmentByTag(tag) == null) {
            // When the tag is already in use, show does nothing and the new instance is never
            // added. Otherwise the fragment is added with no container view, as dialog fragments
            // are, and commit schedules the transaction instead of running it at once.
            val ft = fragmentManager.beginTransaction()
            ft.add(this, tag)
            ft.commit()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // create always returns a Dialog, so the !! only unwraps its nullable return type.
        return create(savedInstanceState)!!
    }
}

/*
 * Shows a bottom sheet for one device, with its avatar, name and code, and rows for video call,
 * voice call, remote view, remote desktop and cancel. A Builder gathers the device info, a
 * remote-options flag and an action listener, and build() passes that Builder to the fragment. In
 * onCreateView the fragment reads the Builder to fill the rows and to decide whether the remote
 * group is visible. onClick turns the tapped row into an Action for the listener and then closes
 * the sheet. The Action enum is shared with AccountBottomSheetDialogFragment, which sends ACCOUNT.
 */
package com.zendavel.afotalk.dialog

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.zendavel.afotalk.R
import com.zendavel.afotalk.ViewIdResources
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Created through Builder.build(); deviceInfo must be set before the view is created because
 * every access uses !!.
 */
class CallBottomSheetDialogFragment private constructor(private val builder: Builder) : BottomSheetDialogFragment(),
    View.OnClickListener {

    // The system uses this to recreate a shown dialog after a rotation or restart; onCreate closes it.
    constructor() : this(Builder())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
        // A rebuilt instance holds an empty Builder, with no deviceInfo, the remote flag false and
        // no listener, so it is closed rather than kept.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_call_bottom_sheet, container, false)
        // Same options as the account sheet: memory and disk caching, EXIF-based turning, and
        // RGB_565 decoding at two bytes per pixel.
        val imageLoaderOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565).build()

        // Without an avatar URL nothing is loaded and the layout's own image remains.
        if (builder.deviceInfo!!.avatarGlobal.isNotEmpty()) {
            ImageLoader.getInstance().displayImage(
                builder.deviceInfo!!.avatarGlobal,
                view.findViewById<CircleImageView>(ViewIdResources.user_avatar),
                imageLoaderOptions
            )
        }
        view.findViewById<AppCompatTextView>(ViewIdResources.display_name).apply {
            text = builder.deviceInfo!!.displayName
        }
        view.findViewById<AppCompatTextView>(ViewIdResources.device_code).apply {
            text = builder.deviceInfo!!.deviceCode
        }

        // All four action rows get a click listener even when the remote rows are hidden below; a
        // GONE view cannot be tapped.
        view.findViewById<AppCompatTextView>(ViewIdResources.video_call)
            .setOnClickListener(this@CallBottomSheetDialogFragment)
        view.findViewById<AppCompatTextView>(ViewIdResources.voice_call).apply {
            setOnClickListener(this@CallBottomSheetDialogFragment)
        }
        view.findViewById<AppCompatTextView>(ViewIdResources.remote_view)
            .setOnClickListener(this@CallBottomSheetDialogFragment)
        view.findViewById<AppCompatTextView>(ViewIdResources.remote_desktop)
            .setOnClickListener(this@CallBottomSheetDialogFragment)
        view.findViewById<AppCompatTextView>(ViewIdResources.cancel).apply {
            setOnClickListener(this@CallBottomSheetDialogFragment)
        }

        // Remote options are only offered for afobot devices
        if (builder.isShowRemoteOptions &&
            "afobot".equals(builder.deviceInfo!!.deviceType, true)
        ) {
            // Both conditions must hold: the caller passed setShowRemoteOptions(true), and
            // deviceType matches afobot ignoring case, so "AFOBOT" or "Afobot" also pass. A true
            // flag with any other type still takes the else branch.
            view.findViewById<View>(ViewIdResources.voice_call_divider).apply {
                visibility = View.VISIBLE
            }
            view.findViewById<AppCompatTextView>(ViewIdResources.remote_view).apply {
                visibility = View.VISIBLE
            }
            view.findViewById<View>(ViewIdResources.remote_view_divider).apply {
                visibility = View.VISIBLE
            }
            view.findViewById<AppCompatTextView>(ViewIdResources.remote_desktop).apply {
                visibility = View.VISIBLE
            }
        } else {
            // Every view is set in both branches, so the result never depends on the layout's
            // default visibility, and the voice call divider only shows when rows follow it.
            view.findViewById<View>(ViewIdResources.voice_call_divider).apply {
                visibility = View.GONE
            }
            view.findViewById<AppCompatTextView>(ViewIdResources.remote_view).apply {
                visibility = View.GONE
            }
            view.findViewById<View>(ViewIdResources.remote_view_divider).apply {
                visibility = View.GONE
            }
            view.findViewById<AppCompatTextView>(ViewIdResources.remote_desktop).apply {
                visibility = View.GONE
            }
        }

        return view
    }

    override fun onClick(view: View?) {
        // Any other view id sends no Action; every tap, handled or not, reaches dismiss.
        when (view?.id) {
            R.id.video_call -> builder.listener?.invoke(Action.VIDEO_CALL)
            R.id.voice_call -> builder.listener?.invoke(Action.VOICE_CALL)
            R.id.remote_view -> builder.listener?.invoke(Action.REMOTE_VIEW)
            R.id.remote_desktop -> builder.listener?.invoke(Action.REMOTE_DESKTOP)
            else -> {
            }
        }
        dismiss()
    }

    enum class Action {
        VIDEO_CALL,
        VOICE_CALL,
        REMOTE_VIEW,
        REMOTE_DESKTOP,
        /**
         * This sheet never sends ACCOUNT; in this code only the account sheet's onClick uses it.
         */
        ACCOUNT
    }

    class Builder {
        fun build(): CallBottomSheetDialogFragment {
            return CallBottomSheetDialogFragment(this)
        }

        /**
         * Must be set, since onCreateView reads it with !! five times. The private setter leaves
         * setDeviceInfo as its only writer.
         */
        var deviceInfo: AfotalkDeviceInfo? = null
            private set

        fun setDeviceInfo(deviceInfo: AfotalkDeviceInfo): Builder {
            this.deviceInfo = deviceInfo
            return this
        }

        /**
         * Defaults to false, so the remote rows stay hidden unless the caller opts in.
         */
        var isShowRemoteOptions = false
            private set

        fun setShowRemoteOptions(showRemoteOptions: Boolean): Builder {
            isShowRemoteOptions = showRemoteOptions
            return this
        }

        var listener: ((Action) -> Unit)? = null
            private set

        fun setListener(listener: (Action) -> Unit): Builder {
            this.listener = listener
            return this
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

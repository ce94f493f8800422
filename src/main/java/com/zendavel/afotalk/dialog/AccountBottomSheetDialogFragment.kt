/*
 * Shows a bottom sheet with one device's avatar, display name and code, plus an account row and a
 * cancel row. A Builder collects the device info and a listener, and build() hands that same
 * Builder to the fragment. onCreateView then reads the Builder to fill the layout. A tap on the
 * account row sends ACCOUNT, taken from CallBottomSheetDialogFragment.Action, to the listener, and
 * every tap then closes the sheet. An instance the system recreates has an empty Builder and is
 * closed in onCreate.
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
 * Created through Builder.build(); every value the sheet shows or reports comes from the
 * builder it keeps.
 */
class AccountBottomSheetDialogFragment private constructor(private val builder: Builder) : BottomSheetDialogFragment(),
    View.OnClickListener {

    // The system uses this to recreate a shown dialog after a rotation or restart; onCreate closes it.
    constructor() : this(Builder())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
        // A non-null bundle means the system rebuilt this fragment through the no-argument
        // constructor, so its Builder has no deviceInfo and no listener; closing it keeps a blank
        // sheet from staying on screen.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_account_bottom_sheet, container, false)

        // Bitmaps are cached in memory and on disk, turned according to their EXIF data, and
        // decoded as RGB_565, which uses two bytes per pixel and has no alpha.
        val imageLoaderOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565).build()

        // deviceInfo must be set before the sheet is shown, or these !! accesses throw. An empty
        // avatar URL skips loading, so the layout's own image stays.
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

        view.findViewById<AppCompatTextView>(ViewIdResources.account).apply {
            setOnClickListener(this@AccountBottomSheetDialogFragment)
        }
        view.findViewById<AppCompatTextView>(ViewIdResources.cancel).apply {
            setOnClickListener(this@AccountBottomSheetDialogFragment)
        }

        return view
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // Any other view id reports nothing, but the dismiss below runs for every tap.
            R.id.account -> builder.listener?.invoke(CallBottomSheetDialogFragment.Action.ACCOUNT)
            else -> {
            }
        }
        dismiss()
    }

    /**
     * The fragment keeps this Builder object itself rather than copying its values, so
     * onCreateView reads whatever the Builder holds when the view is created.
     */
    class Builder {
        fun build(): AccountBottomSheetDialogFragment {
            return AccountBottomSheetDialogFragment(this)
        }

        var deviceInfo: AfotalkDeviceInfo? = null
            private set

        fun setDeviceInfo(deviceInfo: AfotalkDeviceInfo): Builder {
            this.deviceInfo = deviceInfo
            return this
        }

        var listener: ((CallBottomSheetDialogFragment.Action) -> Unit)? = null
            private set

        /**
         * Replaces any earlier listener; with none set, taps still close the sheet.
         */
        fun setListener(listener: ((CallBottomSheetDialogFragment.Action) -> Unit)): Builder {
            this.listener = listener
            return this
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

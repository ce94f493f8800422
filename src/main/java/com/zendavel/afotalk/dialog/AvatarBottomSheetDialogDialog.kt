/*
 * Offers a bottom sheet of avatar actions: camera, photo, delete and cancel. Before the sheet is
 * shown, the caller sets the delete flag and an item listener on the instance. onCreateView reads
 * the flag to show or hide the delete row and its divider, and it routes every row's click to
 * onClick. onClick maps the tapped row to an Option, passes it to the listener if one is set, and
 * always dismisses the sheet.
 */
package com.zendavel.afotalk.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zendavel.afotalk.R
import com.zendavel.afotalk.ViewIdResources

class AvatarBottomSheetDialogDialog : BottomSheetDialogFragment(), View.OnClickListener {
    /**
     * Read only in onCreateView, so it must be set before the view is created; changing it later
     * leaves an existing view as it is.
     */
    private var showDelete = false

    enum class Option {
        CAMERA,
        PHOTO,
        DELETE,
        CANCEL
    }

    private var listener: ((Option) -> Unit)? = null

    fun setShowDelete(show: Boolean) {
        showDelete = show
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_avatar_bottom_sheet, container, false)
        view.findViewById<AppCompatTextView>(ViewIdResources.layout_avatar_bottom_sheet_camera)
            .apply {
                setOnClickListener(this@AvatarBottomSheetDialogDialog)
            }
        view.findViewById<AppCompatTextView>(ViewIdResources.layout_avatar_bottom_sheet_photo)
            .apply {
                setOnClickListener(this@AvatarBottomSheetDialogDialog)
            }
        view.findViewById<AppCompatTextView>(ViewIdResources.layout_avatar_bottom_sheet_delete)
            .apply {
                setOnClickListener(this@AvatarBottomSheetDialogDialog)
            }
        view.findViewById<AppCompatTextView>(ViewIdResources.layout_avatar_bottom_sheet_cancel)
            .apply {
                setOnClickListener(this@AvatarBottomSheetDialogDialog)
            }
        view.findViewById<AppCompatTextView>(ViewIdResources.layout_avatar_bottom_sheet_delete)
            .apply {
                // The delete row and the photo divider both follow this flag, so they appear or
                // vanish together.
                visibility = if (showDelete) View.VISIBLE else View.GONE
            }
        // Both views are set in either case, so the result never rests on the layout's default
        // visibility.
        view.findViewById<View>(ViewIdResources.layout_avatar_bottom_sheet_photo_divider).apply {
            visibility = if (showDelete) View.VISIBLE else View.GONE
        }

        return view
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // The listener is optional. With none set, a tap still reaches dismiss without
            // reporting an Option.
            R.id.layout_avatar_bottom_sheet_camera -> listener?.invoke(Option.CAMERA)
            R.id.layout_avatar_bottom_sheet_photo -> listener?.invoke(Option.PHOTO)
            R.id.layout_avatar_bottom_sheet_delete -> listener?.invoke(Option.DELETE)
            R.id.layout_avatar_bottom_sheet_cancel -> listener?.invoke(Option.CANCEL)
            else -> {
            }
        }
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Replaces any earlier listener, so only the most recent one receives Options.
     */
    fun setOnItemClickListener(onItemClick: (option: Option) -> Unit) {
        this@AvatarBottomSheetDialogDialog.listener = onItemClick
    }
}

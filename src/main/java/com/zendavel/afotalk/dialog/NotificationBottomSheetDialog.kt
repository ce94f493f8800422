/*
 * Shows a bottom sheet with read-all, delete-all and cancel items. The first two report an
 * ActionType to the listener set through setOnActionListener, and every click then closes the
 * sheet. The listener lives only in this instance, so a recreated sheet has none until it is set
 * again.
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

class NotificationBottomSheetDialog : BottomSheetDialogFragment(), View.OnClickListener {

    private var itemClickListener:((type: ActionType) -> Unit)? = null
    private var viewCache:HashMap<Int, View>? = null

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is created, which is why it sits in onCreate and
        // not in onCreateView.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_notification_bottom_sheet, container, false)

        view.findViewById<AppCompatTextView>(ViewIdResources.bottom_sheet_read_all).setOnClickListener(this)
        view.findViewById<AppCompatTextView>(ViewIdResources.bottom_sheet_delete_all).setOnClickListener(this)
        view.findViewById<AppCompatTextView>(ViewIdResources.cancel).setOnClickListener(this)

        return view
    }

    override fun onClick(v: View?) {
        // Views are found through ViewIdResources but matched against R.id, so each pair must hold
        // the same id; cancel and any other id fall to else and only dismiss.
        when(v?.id){
            R.id.bottom_sheet_read_all -> itemClickListener?.invoke(ActionType.READ_ALL)
            R.id.bottom_sheet_delete_all -> itemClickListener?.invoke(ActionType.DELETE_ALL)
            else ->{
            }
        }
        dismiss()
    }

    fun setOnActionListener(onItemClick: (type: ActionType) -> Unit) {
        itemClickListener = onItemClick
    }

    /**
     * Clear find view cache
     */
    fun clearViewCache() {
        if (viewCache != null) viewCache!!.clear()
    }

    enum class ActionType {
        READ_ALL,DELETE_ALL
    }

}

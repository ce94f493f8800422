/*
 * Shows a list dialog set up through a chained Builder. onCreateDialog sets the layout, hands the
 * Builder's items to a RecyclerView adapter, then wires the positive and negative buttons or hides
 * any button that has no text. The adapter holds the positive Button and enables it on a row tap.
 * It also forwards each tap to the item click listener and redraws the rows so the selected one is
 * gray. A button tap calls the Builder's listener with the dialog and the button constant, then
 * dismisses.
 */
package com.zendavel.afotalk.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendavel.afotalk.R
import com.zendavel.afotalk.ViewIdResources

/**
 * Dialog that lists string items. The positive button stays disabled until a row is tapped. All
 * settings come from the Builder given to the private constructor, so the app makes instances only
 * through Builder.build or Builder.show.
 */
@SuppressLint("ValidFragment")
class SelectionDialogFragment private constructor(private val builder: Builder) : DialogFragment() {
    // The system uses this to recreate a shown dialog after a rotation or restart; onCreate closes it.
    constructor() : this(Builder())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated instance comes from the no-argument constructor, so its Builder is empty: no
        // items, texts or listeners.
        if (savedInstanceState != null) dismiss()
    }

    private var cache: HashMap<*, *>? = null

    private fun setupList(builder: Builder, dialog: Dialog) {
        // With null or empty items the list stays blank, and no tap can ever enable the positive
        // button.
        val items = builder.getItems() ?: return
        if (builder.getItems()!!.size <= 0) return

        // Once items are set, an item click listener must also be set, or the !! throws here. The
        // adapter gets the same Button that onCreateDialog configures, so that a row tap can
        // enable it.
        val adapter = ItemAdapter(context!!, items, builder.getItemClickListener()!!,
                dialog.findViewById<View>(ViewIdResources.positive) as Button)

        dialog.findViewById<RecyclerView>(ViewIdResources.recyclerView).adapter = adapter

        val layoutManager = LinearLayoutManager(context)
        // Rows stack top to bottom; the divider below uses the same vertical orientation so it is
        // drawn between rows.
        layoutManager.setOrientation(RecyclerView.VERTICAL)
        dialog.findViewById<RecyclerView>(ViewIdResources.recyclerView).layoutManager = layoutManager

        val dividerItemDecoration = DividerItemDecoration(context, RecyclerView.VERTICAL)
        // getDrawable can return null; the !! makes a missing divider drawable fail here instead
        // of passing null on.
        dividerItemDecoration.setDrawable(
                ContextCompat.getDrawable(
                        context!!,
                        R.drawable.shape_divider)!!)
        dialog.findViewById<RecyclerView>(ViewIdResources.recyclerView)!!.addItemDecoration(dividerItemDecoration)

    }

    /**
     * Each setter returns the same Builder for chaining. A null button text hides that button.
     * cancelable has no setter, so it keeps its initial false.
     */
    class Builder {

        private var items: ArrayList<String>? = null
        private var positiveText: String? = null
        private var positiveListener: DialogInterface.OnClickListener? = null
        private var negativeText: String? = null
        private var negativeListener: DialogInterface.OnClickListener? = null
        private var cancelable: Boolean = false
        private var itemClickListener: AdapterView.OnItemClickListener? = null

        fun setItems(items: ArrayList<String>): Builder {
            this.items = items
            return this
        }

        fun setPositiveButton(text: String, listener: DialogInterface.OnClickListener?): Builder {
            positiveText = text
            positiveListener = listener
            return this
        }

        fun setNegativeButton(text: String, listener: DialogInterface.OnClickListener?): Builder {
            negativeText = text
            negativeListener = listener
            return this
        }

        fun setItemClickListener(listener: AdapterView.OnItemClickListener): Builder {
            itemClickListener = listener
            return this
        }

        fun build(): SelectionDialogFragment {
            return SelectionDialogFragment(this)
        }

        fun show(fragmentManager: FragmentManager, tag: String) {
            build().show(fragmentManager, tag)
        }

        fun getItems(): ArrayList<String>? {
            return items
        }

        fun getPositiveText(): String? {
            return positiveText
        }

        fun getPositiveListener(): DialogInterface.OnClickListener? {
            return positiveListener
        }

        fun getNegativeText(): String? {
            return negativeText
        }

        fun getItemClickListener(): AdapterView.OnItemClickListener? {
            return itemClickListener
        }

        fun getNegativeListener(): DialogInterface.OnClickListener? {
            return negativeListener
        }

        fun isCancelable(): Boolean {
            return cancelable
        }
    }

    /**
     * Keeps at most one selected row, and draws it gray while every other row is white.
     */
    private class ItemAdapter(private val context: Context, private val items: List<String>, private val itemClickListener: AdapterView.OnItemClickListener,
                              private val positiveButton: Button) : RecyclerView.Adapter<ItemAdapter.ItemViewHolder>() {

        /**
         * -1 matches no position, so all rows are white until the first tap.
         */
        private var selectedPosition = -1

        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bind(content: String) {
                val itemContentTextView = itemView.findViewById<AppCompatTextView>(ViewIdResources.item_content)
                itemContentTextView.text = content
                // bind runs again on each rebind and replaces the click listener. adapterPosition
                // is read when the tap happens, so it stays right after rows move.
                itemView.findViewById<RelativeLayout>(ViewIdResources.root_view).setOnClickListener { view ->
                    positiveButton.isEnabled = true
                    // The parent argument is null, so listeners must not use it. This adapter does
                    // not override getItemId, so itemId is RecyclerView.NO_ID.
                    itemClickListener.onItemClick(null, view.rootView, adapterPosition, itemId)
                    selectedPosition = adapterPosition

                    // Rebinds every row so that the old selection turns white. For example, after
                    // row 0 and then row 2 are tapped, row 0 is redrawn white and row 2 gray.
                    notifyDataSetChanged()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_selection_dialog, parent, false)
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.bind(items[position])

            // Holders are recycled, so white is set first; otherwise a holder that last showed the
            // selected row would stay gray at a new position.
            holder.itemView.findViewById<RelativeLayout>(ViewIdResources.root_view).setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))

            if (selectedPosition == position) {
                holder.itemView.findViewById<RelativeLayout>(ViewIdResources.root_view).setBackgroundColor(ContextCompat.getColor(context, android.R.color.darker_gray))
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! requires the fragment to be attached, which holds while the dialog is being
        // created.
        val dialog = Dialog(activity!!, R.style.My_Theme_AppCompat_Dialog)
        isCancelable = builder.isCancelable()
        // The content view must be set before any findViewById call here or in setupList, or those
        // calls find nothing.
        dialog.setContentView(R.layout.selsction_dialog_fragment)

        setupList(builder, dialog)

        if (builder.getPositiveText() == null) {
            val buttonPositive = dialog.findViewById<View>(ViewIdResources.positive) as Button
            buttonPositive.visibility = View.GONE
        } else {
            val buttonPositive = dialog.findViewById<View>(ViewIdResources.positive) as Button
            // Disabled here and set enabled only by the ItemAdapter's row click handler.
            buttonPositive.isEnabled = false
            buttonPositive.text = builder.getPositiveText()
            buttonPositive.setOnClickListener { v ->
                val listener = builder.getPositiveListener()
                // Dismisses even when no listener was given.
                listener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
                dismiss()
            }
        }
        // Unlike the positive button, the negative one is usable at once.
        if (builder.getNegativeText() == null) {
            val buttonNegative = dialog.findViewById<View>(ViewIdResources.negative) as Button
            buttonNegative.visibility = View.GONE
        } else {
            val buttonNegative = dialog.findViewById<View>(ViewIdResources.negative) as Button
            buttonNegative.text = builder.getNegativeText()
            buttonNegative.setOnClickListener { v ->
                val listener = builder.getNegativeListener()
                listener?.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
                dismiss()
            }
        }
        return dialog
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // With the same tag already present, nothing is added, so a second call with that tag,
        // such as from a double tap, does not stack another dialog.
        if (manager.findFragmentByTag(tag) == null) {
            val fragmentTransaction = manager.beginTransaction()
            fragmentTransaction.add(this, tag)
            fragmentTransaction.commit()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * Does nothing while cache is null.
     */
    fun clearCache() {
        cache?.clear()
    }
}

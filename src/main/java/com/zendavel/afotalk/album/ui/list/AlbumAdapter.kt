/*
 * Shows the album as a vertical list of days. Each row has a date header, a checkbox that appears
 * only in selection mode, and a three-column grid of that day's media backed by a new
 * MediaAdapter. The selection-mode flag lives in the companion object, so every AlbumAdapter and
 * MediaAdapter reads the same value; updateSelectionMode changes it and rebinds every row.
 * Selection state is stored on the models (dateChecked, selected), and date header taps change it
 * and report it through the listener.
 */
package com.zendavel.afotalk.album.ui.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendavel.afotalk.R
import com.zendavel.afotalk.album.data.models.MediaPerDay
import com.zendavel.afotalk.image.glide.ImageLoader

class AlbumAdapter(
        private var media: ArrayList<MediaPerDay>,
        private val imageLoader: ImageLoader,
        val listener: MediaAdapter.OnMediaActionListener?
) : RecyclerView.Adapter<AlbumAdapter.DateViewHolder>() {

    /**
     * A single pool shared by every nested day grid.
     */
    private val recycledViewPool = RecyclerView.RecycledViewPool()

    companion object {
        // A static flag: it outlives any one adapter and stays set until updateSelectionMode
        // changes it.
        private var selectionMode: Boolean = false

        fun isSelectionModeEnabled(): Boolean {
            return selectionMode
        }

        private fun setSelectionMode(selectionMode: Boolean) {
            AlbumAdapter.selectionMode = selectionMode
        }
    }

    /**
     * Only the models change; the rows show the cleared state after the next rebind, such as the
     * one updateSelectionMode triggers.
     */
    fun clearSelection() {
        for (mediaPerDay in media) {
            mediaPerDay.dateChecked = false
            for (medium in mediaPerDay.media) {
                medium.selected = false
            }
        }
    }

    fun updateSelectionMode(selectionMode: Boolean) {
        setSelectionMode(selectionMode)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = media.size

    override fun onBindViewHolder(holder: DateViewHolder, position: Int) {
        val day: MediaPerDay = media[position]
        if (isSelectionModeEnabled()) {
            holder.getDateChecker().isChecked = day.dateChecked
            holder.getDateChecker().visibility = View.VISIBLE
        } else {
            holder.getDateChecker().visibility = View.GONE
        }
        holder.getDateText().text = day.date
        // A new MediaAdapter is created on every bind, so the grid always shows the current
        // day.media.
        val mediaAdapter = MediaAdapter(day.date, day.media, imageLoader, listener)

        holder.getAlbumList().run {
            setRecycledViewPool(this@AlbumAdapter.recycledViewPool)
            // MediaAdapter uses only view type 0, so a limit of zero means the shared pool keeps
            // no grid cells to reuse across days.
            recycledViewPool.setMaxRecycledViews(0, 0)
            setHasFixedSize(true)

            val layoutManager = GridLayoutManager(context, 3)
            layoutManager.setRecycleChildrenOnDetach(true)
            layoutManager.setItemPrefetchEnabled(true)
            // Prefetching 30 items means ten rows of three cells when a day first comes into view.
            layoutManager.setInitialPrefetchItemCount(30)
            setLayoutManager(layoutManager)

            isNestedScrollingEnabled = false
            adapter = mediaAdapter
        }

        // Tapping the header toggles the checkbox by hand, because a header tap does not change
        // the checkbox.
        holder.getLayoutDate().setOnClickListener {
            if (isSelectionModeEnabled()) {
                holder.getDateChecker().isChecked = !holder.getDateChecker().isChecked
                day.dateChecked = holder.getDateChecker().isChecked
                listener?.onDateChecked(day.date, holder.getDateChecker().isChecked)
            }
        }

        // By the time this runs, the CheckBox has already toggled itself, so its current state is
        // copied into the model as it is.
        holder.getDateChecker().setOnClickListener {
            if (isSelectionModeEnabled()) {
                day.dateChecked = holder.getDateChecker().isChecked
                listener?.onDateChecked(day.date, holder.getDateChecker().isChecked)
            }
        }
    }

    inner class DateViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val layoutDate: LinearLayout = itemView.findViewById(R.id.layout_date)
        private val dateChecker: AppCompatCheckBox = itemView.findViewById(R.id.date_checker)
        private val dateText: TextView = itemView.findViewById(R.id.tv_date)
        private val albumList: RecyclerView = itemView.findViewById(R.id.rv_album)

        fun getDateText(): TextView {
            return dateText
        }

        fun getDateChecker(): AppCompatCheckBox {
            return dateChecker
        }

        fun getLayoutDate(): LinearLayout {
            return layoutDate
        }

        fun getAlbumList(): RecyclerView {
            return albumList
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DateViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.album_item, parent, false)
        return DateViewHolder(view)
    }

    /**
     * The list is replaced without notifying, so the caller must refresh the adapter.
     */
    fun setDayList(dataList: ArrayList<MediaPerDay>) {
        this.media = dataList
    }
}

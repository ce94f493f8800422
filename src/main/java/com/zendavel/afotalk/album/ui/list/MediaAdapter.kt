/*
 * Shows one day's media as a grid of thumbnails. Each cell's checkbox follows medium.selected and
 * is shown only while AlbumAdapter's shared selection flag is on. Video thumbnails load with a
 * callback that shows the play overlay only when loading succeeds, and photo cells always hide it.
 * Clicks, long clicks and checkbox taps change medium.selected on the model and report to
 * OnMediaActionListener with the day's date and the current selection flag.
 */
package com.zendavel.afotalk.album.ui.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.zendavel.afotalk.R
import com.zendavel.afotalk.album.data.models.Medium
import com.zendavel.afotalk.image.glide.ImageLoader

class MediaAdapter(val date: String, private val media: List<Medium>, private val imageLoader: ImageLoader, val listener: OnMediaActionListener?) : RecyclerView.Adapter<MediaAdapter.MediaViewHolder>() {

    class MediaViewHolder(view: View, listener: OnMediaActionListener?) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes holder creation fail at once if the layout lacks any of these views.
         */
        private val checkBox = itemView.findViewById<CheckBox>(R.id.medium_checker)!!
        private val thumbnail = itemView.findViewById<ImageView>(R.id.medium_thumbnail)!!
        private val playOutline = itemView.findViewById<AppCompatImageView>(R.id.play_outline)!!

        fun getCheckBox(): CheckBox {
            return checkBox
        }

        fun getThumbnail(): ImageView {
            return thumbnail
        }

        fun getPlayOutline(): AppCompatImageView {
            return playOutline
        }
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        val medium = media[position]
        holder.getCheckBox().isChecked = medium.selected
        if (AlbumAdapter.isSelectionModeEnabled()) {
            holder.getCheckBox().visibility = View.VISIBLE
        } else {
            holder.getCheckBox().visibility = View.GONE
        }
        if (medium.video) {
            // If the thumbnail fails to load, the play overlay stays hidden and only the video
            // placeholder shows.
            imageLoader.loadImageWithCallback(holder.getThumbnail(), medium.thumbnailPath, R.drawable.ic_album_video) { success -> holder.getPlayOutline().visibility = if (success) View.VISIBLE else View.GONE }
        } else {
            // A holder can be rebound from a video to a photo, so the overlay is cleared here.
            holder.getPlayOutline().visibility = View.GONE
            imageLoader.loadImage(holder.getThumbnail(), medium.thumbnailPath, R.drawable.ic_album_photo)
        }


        holder.itemView.setOnClickListener {
            if (AlbumAdapter.isSelectionModeEnabled()) {
                // Outside selection mode a tap only reports the medium and leaves its selected
                // state alone.
                medium.selected = !medium.selected
                holder.getCheckBox().isChecked = medium.selected
            }
            listener?.onMediaClick(date, medium, AlbumAdapter.isSelectionModeEnabled())
        }

        holder.itemView.setOnLongClickListener {
            // A long click toggles selection whether or not selection mode is on, so the listener
            // can start selection mode from here.
            medium.selected = !medium.selected
            holder.getCheckBox().isChecked = medium.selected
            listener?.onMediaLongClick(date, medium, AlbumAdapter.isSelectionModeEnabled())
            // Returning true consumes the long press, so the click listener does not fire as well.
            true
        }

        holder.getCheckBox().setOnClickListener {
            if (AlbumAdapter.isSelectionModeEnabled()) {
                // The CheckBox has already toggled itself, so the model is flipped and the box is
                // set to match it, which keeps the two the same.
                medium.selected = !medium.selected
                holder.getCheckBox().isChecked = medium.selected
                listener?.onMediaClick(date, medium, AlbumAdapter.isSelectionModeEnabled())
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaAdapter.MediaViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.photo_video_item_grid, parent, false)
        return MediaViewHolder(view, listener)
    }

    override fun getItemCount(): Int {
        return media.size
    }

    /**
     * isSelectionMode is the shared flag as it stood when the event was reported.
     */
    interface OnMediaActionListener {
        fun onMediaClick(date: String, medium: Medium, isSelectionMode: Boolean)

        fun onMediaLongClick(date: String, medium: Medium, isSelectionMode: Boolean)

        fun onDateChecked(date: String, isDateChecked: Boolean)
    }
}

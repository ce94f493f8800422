/*
 * Shows support contacts in a RecyclerView, one item_support row per SupportInfo. Each row shows
 * the name and description and calls itemClick with its entry when clicked. The avatar is loaded
 * through Universal Image Loader, or a fixed icon is shown when the avatar URL is empty. The image
 * options are built once by the init block and shared by every row, and setList swaps the whole
 * list and redraws all rows.
 */
package com.zendavel.afotalk.setting.user

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zendavel.afotalk.R
import com.zendavel.afotalk.setting.user.SupportInfoViewModel.SupportInfo
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import kotlinx.android.synthetic.main.item_support.view.*

class SupportInfoAdapter internal constructor(
    context: Context,
    private var supportInfos: MutableList<SupportInfo>,
    private var itemClick: (SupportInfo) -> Unit) : RecyclerView.Adapter<SupportInfoAdapter.SupportInfoViewHolder>() {

    override fun onBindViewHolder(holder: SupportInfoViewHolder, position: Int) {
        holder.bind(supportInfos[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SupportInfoViewHolder {
        return SupportInfoViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_support, parent, false))
    }

    override fun getItemCount(): Int {
        return supportInfos.size
    }

    // Keeps the given list object itself, not a copy, and redraws every row because no per-item
    // change is known.
    fun setList(supportInfos: MutableList<SupportInfo>) {
        this.supportInfos = supportInfos
        notifyDataSetChanged()
    }

    // Assigned by the init block during construction, so it is set before any row is bound.
    private lateinit var displayOptions: DisplayImageOptions
    private fun initDisplayOptions() {
        val options = DisplayImageOptions.Builder()
        options.let {
            it.showImageOnLoading(R.drawable.ic_support)
            it.showImageForEmptyUri(R.drawable.ic_support)
            it.showImageOnFail(R.drawable.ic_support)
            it.cacheInMemory(true)
            it.cacheOnDisk(true)
            it.considerExifParams(true)
            // RGB_565 stores two bytes per pixel with no alpha, which halves bitmap memory
            // compared with ARGB_8888.
            it.bitmapConfig(Bitmap.Config.RGB_565)
            displayOptions = it.build()
        }
    }

    inner class SupportInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(info: SupportInfo) {
            itemView.let {
                it.support_name.text = info.name
                it.support_description.text = info.description

                it.rootView.setOnClickListener { itemClick(info) }

                // An empty URL shows the bundled icon without going through the image loader.
                if (info.avatarGm.isEmpty()) {
                    it.support_icon.setImageResource(android.R.color.transparent)
                    it.support_icon.setImageResource(R.drawable.ic_support)
                } else {
                    ImageLoader.getInstance().displayImage(info.avatarGm, it.support_icon, displayOptions)
                }
            }
        }
    }

    init {
        initDisplayOptions()
    }
}

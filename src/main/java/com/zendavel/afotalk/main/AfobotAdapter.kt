package com.zendavel.afotalk.main

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.zendavel.afotalk.R
import com.zendavel.afotalk.data.source.local.device.AfobotDeviceInfo
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Lists the AfoBots with their unread notification counts and passes the tapped one to
 * itemClick.
 */
class AfobotAdapter(context: Context, afoBots: List<AfobotDeviceInfo>, private val itemClick: (AfobotDeviceInfo) -> Unit) :
    RecyclerView.Adapter<AfobotAdapter.AfobotViewHolder>() {
    private var devices: List<AfobotDeviceInfo> = afoBots
    private var unreadCounts: Map<String, Long> = emptyMap()
    private val requestOptions: DisplayImageOptions = DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.ic_user_defaultpic_round_96)
        .showImageForEmptyUri(R.drawable.ic_user_defaultpic_round_96)
        .showImageOnFail(R.drawable.ic_user_defaultpic_round_96)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AfobotViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.afobot_item, parent, false)
        return AfobotViewHolder(view)
    }

    override fun onBindViewHolder(holder: AfobotViewHolder, position: Int) {
        holder.bind(devices[position])
    }

    override fun getItemCount(): Int {
        return devices.size
    }

    inner class AfobotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(afoBot: AfobotDeviceInfo) {
            itemView.findViewById<TextView>(R.id.afobot_item_name).text = afoBot.displayName
            itemView.setOnClickListener { itemClick(afoBot) }

            // The count shows only when there is something unread.
            val unread = unreadCounts[afoBot.deviceId] ?: 0L
            itemView.findViewById<TextView>(R.id.afobot_item_unread).apply {
                visibility = if (unread > 0L) View.VISIBLE else View.GONE
                text = unread.toString()
            }

            val avatar = itemView.findViewById<CircleImageView>(R.id.afobot_item_avatar)
            if (afoBot.avatarGlobal.isEmpty()) {
                avatar.setImageResource(R.drawable.ic_user_defaultpic_round_96)
            } else {
                ImageLoader.getInstance().displayImage(afoBot.avatarGlobal, avatar, requestOptions)
            }
        }
    }

    fun setList(afoBots: List<AfobotDeviceInfo>) {
        devices = afoBots
        notifyDataSetChanged()
    }

    fun setUnreadCounts(counts: Map<String, Long>) {
        unreadCounts = counts
        notifyDataSetChanged()
    }
}

/*
 * Binds a list of device-member records into RecyclerView rows, showing each member's name, an
 * admin badge, an optional AFOBOT badge with an online dot, and an avatar. The list given at
 * construction is stored as given until setList swaps it and rebinds every row. showAfobotBadge is
 * read during each bind, so changing it shows only after rows are bound again. Tapping a row
 * passes its bound record to itemClick. Avatars load through the shared ImageLoader singleton,
 * using one options object built once in init.
 */
package com.zendavel.afotalk.setting.afobot

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.zendavel.afotalk.R
import com.zendavel.afotalk.ViewIdResources
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import de.hdodenhof.circleimageview.CircleImageView

class AfoBotMemberAdapter(context: Context, afoBotMembers: List<AfotalkDeviceInfo>, private val itemClick: (AfotalkDeviceInfo) -> Unit) :
    RecyclerView.Adapter<AfoBotMemberAdapter.MemberViewHolder?>() {
    /**
     * Replaced only by setList, and getItemCount reports its size, so bind positions always index
     * into this list.
     */
    private var members: List<AfotalkDeviceInfo> = afoBotMembers
    private val requestOptions: DisplayImageOptions?
    var showAfobotBadge = false

    /**
     * Every avatar load shares these options: the default round picture while loading, for an
     * empty URI and on failure, with memory and disk caching.
     */
    init {
        val builder = DisplayImageOptions.Builder()
        builder.showImageOnLoading(R.drawable.ic_user_defaultpic_round_96)
        builder.showImageForEmptyUri(R.drawable.ic_user_defaultpic_round_96)
        builder.showImageOnFail(R.drawable.ic_user_defaultpic_round_96)
        builder.cacheInMemory(true)
        builder.cacheOnDisk(true)
        builder.considerExifParams(true)
        // RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888, which halves avatar
        // bitmap memory but drops the alpha channel.
        builder.bitmapConfig(Bitmap.Config.RGB_565)
        requestOptions = builder.build()
    }

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        holder.bind(members[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.afobot_member_item, parent, false)
        return MemberViewHolder(view)
    }

    override fun getItemCount(): Int {
        return members.size
    }

    inner class MemberViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(memberInfo: AfotalkDeviceInfo) {
            itemView.findViewById<TextView>(ViewIdResources.display_name).text =
                memberInfo.displayName

            // Set again on every bind, so a recycled row reports the record it shows now rather
            // than one it showed earlier.
            itemView.rootView.setOnClickListener {
                itemClick(memberInfo)
            }

            // Admin badge
            if ((memberInfo.role == "admin") && (memberInfo.status == "ok")) {
                // The badge appears only when role is exactly "admin" and status is exactly "ok".
                // Both branches set visibility because a recycled row would otherwise keep the
                // previous record's badge.
                itemView.findViewById<ImageView>(
                    ViewIdResources.admin_badge
                ).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(
                    ViewIdResources.admin_badge
                ).visibility = View.GONE
            }

            // online dot/AFOBOT badge
            if (this@AfoBotMemberAdapter.showAfobotBadge && memberInfo.deviceType == "AFOBOT") {
                // Both conditions must hold. For example, with the adapter flag on, a member whose
                // deviceType is not "AFOBOT" still has the badge and the dot hidden.
                itemView.findViewById<ImageView>(
                    ViewIdResources.afobot_badge
                ).visibility = View.VISIBLE

                itemView.findViewById<ImageView>(
                    ViewIdResources.online_dot
                ).visibility = View.VISIBLE

                // Only the dot's drawable depends on isOnline, because its visibility was already
                // set just above.
                if (memberInfo.isOnline)
                    itemView.findViewById<ImageView>(
                        ViewIdResources.online_dot
                    ).setImageResource(R.drawable.shape_online_dot)
                else
                    itemView.findViewById<ImageView>(
                        ViewIdResources.online_dot
                    ).setImageResource(R.drawable.shape_offline_dot)
            } else {
                itemView.findViewById<ImageView>(
                    ViewIdResources.afobot_badge
                ).visibility = View.GONE

                itemView.findViewById<ImageView>(
                    ViewIdResources.online_dot
                ).visibility = View.GONE
            }

            // Avatar
            itemView.findViewById<CircleImageView>(
                ViewIdResources.member_avatar
            ).setImageDrawable(null)

            // Clearing the drawable first stops a recycled row from showing the previous member's
            // avatar while a new one loads. A null or empty avatarGlobal skips the loader and sets
            // the default picture directly.
            if (memberInfo.avatarGlobal.isNullOrEmpty()) {
                itemView.findViewById<CircleImageView>(
                    ViewIdResources.member_avatar
                ).setImageResource(R.drawable.ic_user_defaultpic_round_96)
            } else {
                ImageLoader.getInstance().displayImage(
                    memberInfo.avatarGlobal, itemView.findViewById<CircleImageView>(
                        ViewIdResources.member_avatar
                    ), requestOptions
                )
            }
        }
    }

    /**
     * Rebinds all rows with no per-item diff, so any change, even to a single record, runs bind
     * again for every visible row.
     */
    fun setList(afoBotMembers: List<AfotalkDeviceInfo>) {
        members = afoBotMembers
        notifyDataSetChanged()
    }
}

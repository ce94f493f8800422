/*
 * Shows member records as RecyclerView rows, each with a checkbox, so members can be ticked and
 * the choices read back. The tick state lives in each record's mutable isChecked field. bind
 * copies that field into the checkbox, and taps on the row or on the checkbox write the new state
 * back into the same record. getList returns the held list, so its records carry the current
 * ticks. setList swaps the list and rebinds all rows, and avatars load through the shared
 * ImageLoader singleton with options built once in init.
 */
package com.zendavel.afotalk.setting.afobot

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.zendavel.afotalk.R
import com.zendavel.afotalk.ViewIdResources
import de.hdodenhof.circleimageview.CircleImageView

class AfobotRemoveMemberAdapter(context: Context, afobotMembers: List<MemberInfo>) :
    RecyclerView.Adapter<AfobotRemoveMemberAdapter.RemoveMemberViewHolder?>() {
    private var members: List<MemberInfo>
    private val requestOptions: DisplayImageOptions?

    init {
        members = afobotMembers
        val builder = DisplayImageOptions.Builder()
        builder.showImageOnLoading(R.drawable.ic_user_defaultpic_round_96)
        builder.showImageForEmptyUri(R.drawable.ic_user_defaultpic_round_96)
        builder.showImageOnFail(R.drawable.ic_user_defaultpic_round_96)
        builder.cacheInMemory(true)
        builder.cacheOnDisk(true)
        builder.considerExifParams(true)
        builder.bitmapConfig(Bitmap.Config.RGB_565)
        requestOptions = builder.build()
    }

    /**
     * Returns the stored list itself, so reading isChecked from its records reflects the taps made
     * on the rows.
     */
    fun getList(): List<MemberInfo> {
        return members
    }

    fun setList(afobotMembers: List<MemberInfo>) {
        members = afobotMembers
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RemoveMemberViewHolder, position: Int) {
        val item = members[position]
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RemoveMemberViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.afobot_remove_member_item, parent, false)
        return RemoveMemberViewHolder(view)
    }

    override fun getItemCount(): Int {
        return members.size
    }

    inner class RemoveMemberViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(memberInfo: MemberInfo) {
            itemView.findViewById<TextView>(ViewIdResources.display_name).text =
                memberInfo.displayName
            // Restores the tick from the record, because a recycled checkbox still shows the
            // previous row's state.
            itemView.findViewById<CheckBox>(ViewIdResources.checkbox_remove_member).isChecked =
                memberInfo.isChecked

            // A tap on the row outside the checkbox flips the box in code and then copies the
            // result into the record. For example, tapping an unticked row once leaves both the
            // box and isChecked true.
            itemView.rootView.setOnClickListener {
                itemView.findViewById<CheckBox>(ViewIdResources.checkbox_remove_member).isChecked =
                    !itemView.findViewById<CheckBox>(
                        ViewIdResources.checkbox_remove_member
                    ).isChecked

                memberInfo.isChecked = itemView.findViewById<CheckBox>(
                    ViewIdResources.checkbox_remove_member
                ).isChecked
            }

            // A CheckBox toggles itself before its click listener runs, so this listener only
            // copies the new state into the record.
            itemView.findViewById<CheckBox>(ViewIdResources.checkbox_remove_member)
                .setOnClickListener {
                    memberInfo.isChecked =
                        itemView.findViewById<CheckBox>(ViewIdResources.checkbox_remove_member).isChecked
                }

            itemView.findViewById<CircleImageView>(ViewIdResources.member_avatar)
                .setImageDrawable(null)
            // avatarGlobal is a non-null String that defaults to empty, so an empty check alone
            // decides on the default picture.
            if (memberInfo.avatarGlobal.isEmpty()) {
                itemView.findViewById<CircleImageView>(ViewIdResources.member_avatar)
                    .setImageResource(R.drawable.ic_user_defaultpic_round_96)
            } else {
                ImageLoader.getInstance().displayImage(
                    memberInfo.avatarGlobal,
                    itemView.findViewById<CircleImageView>(ViewIdResources.member_avatar),
                    requestOptions
                )
            }
        }
    }

    /**
     * Every field has a default, so MemberInfo() builds an empty record. isChecked is the only var
     * and holds the selection written by taps. Because it is a constructor property of a data
     * class, it takes part in equals and hashCode, so a record's equality changes when it is
     * ticked.
     */
    data class MemberInfo(
        val id: Int = 0,
        val afobotDeviceId: String = "",
        val status: String = "",
        val createdAt: String = "",
        val updatedAt: String = "",
        val displayName: String = "",
        val role: String = "",
        val deviceId: String = "",
        val deviceCode: String = "",
        val avatarEtag: String = "",
        val avatarGlobal: String = "",
        val avatarCn: String = "",
        val deviceType: String = "",
        var isChecked: Boolean = false
    )
}

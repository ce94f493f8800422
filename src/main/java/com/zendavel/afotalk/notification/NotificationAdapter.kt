/*
 * A RecyclerView adapter over one list of NotificationInfo, which the owner can read back with
 * getList and replace with setList. Rows are inflated from notification_item, and the holder's
 * bind fills each one. On every bind it looks the views up by id, sets the title, creation time
 * and unread dot, and installs a new click listener. The title comes from titleOf, which turns the
 * event string into a formatted string resource.
 */
package com.zendavel.afotalk.notification

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendavel.afotalk.R
import com.zendavel.afotalk.device.repository.NotificationInfo

/**
 * Lists notifications, newest first as the list comes. Each row's text is built from its event;
 * a tap passes the notification and that text to itemClick.
 */
class NotificationAdapter(private val context: Context, notifications: List<NotificationInfo>,
                          private val itemClick: (NotificationInfo, String) -> Unit) :
    RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {
    /**
     * The adapter works on this reference only; setList swaps it.
     */
    private var list: List<NotificationInfo> = notifications

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.notification_item, parent, false)
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        // The position is always below list.size, because getItemCount reports that size.
        holder.bind(list[position])
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(info: NotificationInfo) {
            val title = titleOf(info)
            itemView.findViewById<TextView>(R.id.notification_item_title).text = title
            // The creation time is shown exactly as stored, with no formatting.
            itemView.findViewById<TextView>(R.id.notification_item_time).text = info.createdAt
            // Both states are set, so a recycled row never keeps another row's dot.
            itemView.findViewById<View>(R.id.notification_item_unread).visibility =
                if (info.isRead) View.INVISIBLE else View.VISIBLE
            // Each bind replaces the listener, so a recycled row passes its current notification
            // and title rather than an earlier one.
            itemView.setOnClickListener {
                itemClick(info, title)
                // The click marks the notification read, so its dot goes at once.
                notifyItemChanged(adapterPosition)
            }
        }
    }

    /**
     * An event this list does not know shows the message the server sent with it.
     */
    private fun titleOf(info: NotificationInfo): String {
        // The order of arguments differs by event. "link_normal_request" and "link_normal_leave"
        // fill the first placeholder with targetDisplayName, the other link and admin events fill
        // it with displayName, and "unbind_device" uses displayName alone.
        return when (info.event) {
            "link_normal_request" -> context.getString(R.string.notification_msg_request_member_join, info.targetDisplayName, info.displayName)
            "link_normal_confirm" -> context.getString(R.string.notification_msg_join_confirmed, info.displayName, info.targetDisplayName)
            "link_normal_reject" -> context.getString(R.string.notification_msg_join_rejected, info.displayName, info.targetDisplayName)
            "link_normal_add" -> context.getString(R.string.notification_msg_member_added, info.displayName, info.targetDisplayName)
            "link_normal_leave" -> context.getString(R.string.notification_msg_member_left, info.targetDisplayName, info.displayName)
            "link_normal_delete" -> context.getString(R.string.notification_msg_member_removed, info.displayName, info.targetDisplayName)
            "change_admin_request" -> context.getString(R.string.notification_msg_request_admin_change, info.displayName, info.targetDisplayName)
            "change_admin_confirm" -> context.getString(R.string.notification_msg_admin_changed, info.displayName, info.targetDisplayName)
            "change_admin_reject" -> context.getString(R.string.notification_msg_admin_change_rejected, info.displayName, info.targetDisplayName)
            "unbind_device" -> context.getString(R.string.notification_msg_afobot_deleted, info.displayName)
            else -> info.message
        }
    }

    fun getList(): List<NotificationInfo> {
        return list
    }

    /**
     * No diff is computed, so notifyDataSetChanged rebinds every visible row.
     */
    fun setList(notifications: List<NotificationInfo>) {
        list = notifications
        notifyDataSetChanged()
    }
}

/*
 * Shows a list of AfotalkDeviceInfo entries in a RecyclerView, one reuse_afotalk_item row each
 * with display name, device code and formatted update time. The holder looks up the text views
 * once per inflated row, onBindViewHolder fills them and routes tap and long-press to the
 * callbacks, and updateAccounts swaps in a new list.
 */
package com.zendavel.afotalk.login

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendavel.afotalk.R
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import com.zendavel.afotalk.util.UTCtoDateWithMs

class AccountListAdapter(
    context: Context,
    afoTalkAccounts: List<AfotalkDeviceInfo>,
    private var itemClick: (AfotalkDeviceInfo) -> Unit,
    private var itemLongClick: (AfotalkDeviceInfo) -> Boolean
) : RecyclerView.Adapter<AccountListAdapter.AccountViewHolder>() {

    /**
     * Replaced wholesale by updateAccounts; getItemCount and onBindViewHolder both read this
     * reference.
     */
    private var accounts: List<AfotalkDeviceInfo> = afoTalkAccounts

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.reuse_afotalk_item, parent, false)
        return AccountViewHolder(view)
    }

    override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
        val account = accounts[position]
        holder.deviceName.text = account.displayName
        holder.deviceCode.text = account.deviceCode
        holder.updateTime.text = account.updatedAt.UTCtoDateWithMs()

        // Listeners are set on every bind, so a recycled row drops the previous entry's handlers
        // and reports the entry it now shows.
        holder.itemView.setOnClickListener {
            itemClick.invoke(account)
        }

        holder.itemView.setOnLongClickListener {
            itemLongClick.invoke(account)
        }
    }

    override fun getItemCount(): Int = accounts.size

    fun updateAccounts(accounts: List<AfotalkDeviceInfo>) {
        this.accounts = accounts
        notifyDataSetChanged()
    }

    inner class AccountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The !! makes holder creation fail at once if the row layout lacks any of these ids.
         */
        val deviceName: TextView = itemView.findViewById<TextView>(R.id.device_name)!!
        val deviceCode: TextView = itemView.findViewById<TextView>(R.id.device_code)!!
        val updateTime: TextView = itemView.findViewById<TextView>(R.id.update_time)!!
    }
}

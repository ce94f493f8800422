/*
 * Backs a selectable contact list for invitations: each row shows the contact's binding data, an
 * avatar loaded from its URL or a default picture, and a toggle icon. Clicking a row adds or
 * removes its adapter position in a shared position list, capped at maxSelectable, and reports the
 * new count through SelectionListener. selectedContacts maps those positions back to contacts in
 * the order they were clicked.
 */
package com.zendavel.videocall.ui.contacts

import timber.log.Timber
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.ImageLoader
import com.zendavel.videocall.DrawableIds
import com.zendavel.videocall.binding.ItemInviteBinding
import com.zendavel.videocall.data.Contact
import com.zendavel.videocall.util.DisplayOptions

internal class InviteAdapter(private val contacts: ArrayList<Contact>, private val maxSelectable: Int, private val listener: SelectionListener) : RecyclerView.Adapter<InviteAdapter.ContactViewHolder>() {

    /**
     * Holds adapter positions, not contacts, so it stays meaningful only while the contacts list
     * keeps its order and size.
     */
    private val selectedPositions: MutableList<Int> = ArrayList()

    /**
     * Built fresh on each read; with positions [4, 1] it returns contact 4 then contact 1,
     * following click order.
     */
    internal val selectedContacts: List<Contact>
        get() {
            val selected: MutableList<Contact> = ArrayList()
            if (!selectedPositions.isEmpty()) {
                for (i in selectedPositions) {
                    selected.add(contacts[i])
                }
            }
            return selected
        }

    internal inner class ContactViewHolder(val binding: ItemInviteBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bindContact(contact: Contact) {
            binding.contact = contact
            binding.executePendingBindings()
        }
    }

    override fun onBindViewHolder (holder: InviteAdapter.ContactViewHolder, position: Int) {
        val contact = contacts[position]
        holder.bindContact(contact)
        // Set on every bind because holders are recycled and may still show another row's
        // selection state.
        holder.binding.toggle.setImageResource(if (selectedPositions.contains(position)) DrawableIds.system_ok else DrawableIds.ic_lens)

        val avatar = holder.binding.avatar
        if (contact.avatars.global.mediumUrl.isNotEmpty()) {
            ImageLoader.getInstance().displayImage(contact.avatars.global.mediumUrl, avatar, DisplayOptions.options)
        } else {
            // Replaces any avatar left over from the row this holder showed before.
            avatar.setImageResource(DrawableIds.ic_user_defaultpic_round_96)
        }
        // Toggles the selection, as long as the selection limit is not reached
        holder.binding.rootLayout.setOnClickListener {
            Timber.d("on item $position click")
            // The else branch also runs when the limit is full and this row is unselected: nothing
            // is removed, but the listener still gets the unchanged count and the icon is set to
            // the unselected one.
            if (!selectedPositions.contains(position) && selectedPositions.size < maxSelectable) {
                holder.binding.toggle.setImageResource(DrawableIds.system_ok)
                selectedPositions.add(position)
                listener.onSelectionChanged(selectedPositions.size)
            } else {
                // Boxing the position makes this call remove(Object), so it removes that value
                // rather than the element at that index.
                selectedPositions.remove(Integer.valueOf(position))
                listener.onSelectionChanged(selectedPositions.size)
                holder.binding.toggle.setImageResource(DrawableIds.ic_lens)
            }
        }
    }

    override fun getItemCount(): Int = contacts.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val binding = ItemInviteBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ContactViewHolder(binding)
    }

    interface SelectionListener {
        fun onSelectionChanged(count: Int)
    }

}

/*
 * Shows a dialog that lets the user pick up to maxSelectable contacts and hands the picks to an
 * InviteListener. showInviteDialog does all the setup and must run before any view field is used,
 * because it sets the layout and fills the lateinit views. It then wires an InviteAdapter whose
 * count callback rewrites the invite button's label and colour, sizes the window to part of the
 * screen, and shows it.
 */
package com.zendavel.videocall.ui.contacts

import timber.log.Timber
import android.annotation.TargetApi
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendavel.videocall.ColorResources
import com.zendavel.videocall.LayoutIds
import com.zendavel.videocall.StringResources
import com.zendavel.videocall.StyleResources
import com.zendavel.videocall.ViewIdConstants
import com.zendavel.videocall.data.Contact

internal class InviteDialog(private val activity: Activity)
    : Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    private lateinit var closeButton: ImageView

    private lateinit var inviteButton: TextView

    private lateinit var inviteRecycler: RecyclerView

    /**
     * Base label text, kept so each count update can rebuild the label from it.
     */
    private lateinit var inviteAction: String

    /**
     * Never changed in this class, so the first label always shows a count of 0.
     */
    private var selectedCount = 0

    internal interface InviteListener {
        fun onInvite(contacts:List<Contact>)
    }

    /**
     * Needed because Context.getColor(int), used in the count callback, is an API 23 call.
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun showInviteDialog(context: Context, contacts: ArrayList<Contact>, maxSelectable:Int, listener:InviteListener) {

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutIds.fragment_invite)

        setCancelable(true)

        setCanceledOnTouchOutside(true)

        closeButton = findViewById(ViewIdConstants.fragment_invite_close)
        inviteButton = findViewById(ViewIdConstants.fragment_invite_call)
        inviteRecycler = findViewById(ViewIdConstants.fragment_invite_recycler)
        inviteAction = context.getString(StringResources.inviting_action)

        var inviteActionText = inviteAction
        // With maxSelectable 3 the label starts as the action text followed by (0/3); with 1 it
        // stays the plain action text.
        if (maxSelectable > 1) {
            val buffer = StringBuilder(inviteAction)
            buffer.append('(').append(selectedCount).append('/').append(maxSelectable).append(')')
            inviteActionText = buffer.toString()
        }
        inviteButton.text = inviteActionText

        val inviteAdapter = InviteAdapter(contacts, maxSelectable, object : InviteAdapter.SelectionListener {
            override fun onSelectionChanged(count: Int) {
                if (maxSelectable > 1) {
                    inviteButton.text = "$inviteAction($count/$maxSelectable)"
                }
                // A zero count greys the button, which matches the click handler ignoring an empty
                // selection.
                if (count > 0) {
                    inviteButton.setTextColor(context.getColor(ColorResources.textColorPrimary))
                }else{
                    inviteButton.setTextColor(context.getColor(android.R.color.darker_gray))
                }
            }
        })
        inviteRecycler.adapter = inviteAdapter

        closeButton.setOnClickListener {
            Timber.d("on close click")
            cancel()
        }

        inviteButton.setOnClickListener {
            Timber.d("on invite click")
            val selected = inviteAdapter.selectedContacts
            // An empty selection leaves the dialog open; otherwise the listener runs before the
            // dialog is cancelled.
            if (selected.isNotEmpty()) {
                listener.onInvite(selected)
                cancel()
            }
        }

        // Occupies four fifths of the screen width, anchored to the end edge
        val size = Point()
        activity.windowManager.defaultDisplay.getSize(size)
        // On a display 1080 pixels wide, the dialog gets 864 pixels.
        val width = size.x
        window!!.setLayout((width * 4) / 5, -1)
        window!!.setGravity(8388613)
        window!!.attributes.windowAnimations = StyleResources.InviteDialog
        show()
    }
}

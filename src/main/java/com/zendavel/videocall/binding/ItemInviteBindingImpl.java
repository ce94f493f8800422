/*
 * Binds a Contact's display name into the invite item's name TextView using a dirty-flag scheme.
 * setContact stores the contact, marks bit 0x1 and asks for a rebind; the constructor sets bit 0x2
 * so the first pass always runs. executeBindings snapshots and clears the flags under the object
 * lock, then writes the name text when either bit is set. setVariable routes the STATE_ONE
 * variable id to setContact.
 */
package com.zendavel.videocall.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.zendavel.videocall.CallStates;
import com.zendavel.videocall.ViewIdConstants;
import com.zendavel.videocall.data.Contact;

public class ItemInviteBindingImpl extends ItemInviteBinding  {
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Only the toggle and avatar are located by id, into slots 2 and 3 of a four-slot array;
        // slots 0 and 1 hold the root and the name view, whose tags the constructor clears.
        sViewsWithIds.put(ViewIdConstants.item_invite_toggle, 2);
        sViewsWithIds.put(ViewIdConstants.item_invite_avatar, 3);
    }

    /**
     * Bit 0x1 means the contact changed and bit 0x2 means a full rebind. Starting at -1 marks
     * every bit until initDirtyFlags replaces it.
     */
    private long dirtyFlags = -1L;

    public ItemInviteBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private ItemInviteBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                ,(de.hdodenhof.circleimageview.CircleImageView) bindings[3]
                ,(android.widget.TextView) bindings[1]
                ,(androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
                ,(android.widget.ImageView) bindings[2]
                );
        this.displayName.setTag(null);
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Sets 0x2 so the first executeBindings writes the name even when no contact was ever set.
        initDirtyFlags();
    }

    @Override
    public void setContact(@Nullable Contact Model) {
        this.contact = Model;
        synchronized(this) {
            // The lock guards dirtyFlags against executeBindings, which reads and clears it under
            // the same lock.
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(CallStates.STATE_ONE);
        super.requestRebind();
    }

    public void initDirtyFlags() {
        synchronized(this) {
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object observable, int fieldId) {
        // No observable fields are registered (localFieldCount 0), so there is never a field
        // change to react to.
        return false ;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying then zeroing under the lock means a setContact arriving mid-pass marks a
            // fresh dirty bit for the next pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        java.lang.String contactDisplayName = null;
        com.zendavel.videocall.data.Contact contact = this.contact;
        // Mask 0x3 covers both the contact bit and the full-rebind bit. A null contact leaves
        // contactDisplayName null, so the text is set to null.
        if ((dirtyFlags & 0x3L) != 0) {
                if (contact != null) {
                    // read contact.displayName
                    contactDisplayName = contact.getDisplayName();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.displayName, contactDisplayName);
        }
    }

    @Override
    public void invalidateAll() {
        initDirtyFlags();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Any other id returns false so the caller knows this binding has no such variable.
        if (CallStates.STATE_ONE == variableId) {
            setContact((Contact) variable);
            return true;
        }
        return false;
    }
}

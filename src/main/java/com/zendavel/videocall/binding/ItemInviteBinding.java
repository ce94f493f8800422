/*
 * Declares the typed view holder for the invite list item: the layout's avatar, name text, root
 * layout and toggle views, plus a nullable Contact that subclasses bind. The static inflate
 * methods inflate the item_invite layout through the data-binding runtime and return the generated
 * binding for it. Callers set the contact through setContact, and the implementing subclass
 * decides how that reaches the views.
 */
package com.zendavel.videocall.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zendavel.videocall.LayoutIds;
import com.zendavel.videocall.data.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Abstract Binding Helper Class for 'R.layout.item_invite'.
 */
public abstract class ItemInviteBinding extends ViewDataBinding {

    @NonNull
    public final CircleImageView avatar;

    @NonNull
    public final TextView displayName;

    /**
     * Layout Root
     */
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final ImageView toggle;

    /**
     * Written only by the subclass's setContact; getContact reads this field back, so it stays
     * null until setContact is called.
     */
    @Nullable
    protected Contact contact;

    public abstract void setContact(@Nullable Contact Model);

    @Nullable
    public Contact getContact() {
        return contact;
    }

    /**
     * The four views arrive already located by the subclass from the mapped bindings array, so
     * this constructor only stores them.
     */
    protected ItemInviteBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount
        , CircleImageView avatar
        , TextView displayName
        , ConstraintLayout rootLayout
        , ImageView toggle
    ) {
        super(bindingComponent, root, localFieldCount);
        this.avatar = avatar;
        this.displayName = displayName;
        this.rootLayout = rootLayout;
        this.toggle = toggle;
    }

    public static ItemInviteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates with the globally configured default binding component, so callers need not
        // pass one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ItemInviteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // The concrete type returned depends on the layout id; the runtime picks the
        // implementation registered for LayoutIds.item_invite.
        return ViewDataBinding.inflateInternal(inflater, LayoutIds.item_invite, root, attachToRoot, bindingComponent);
    }

}

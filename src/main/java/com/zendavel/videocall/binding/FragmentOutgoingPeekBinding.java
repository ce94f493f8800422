/*
 * Declares the binding for the outgoing peek screen: a name text and a hang-up button bound to an
 * OutgoingPeekViewModel. A subclass finds the two views, passes them to the constructor and
 * implements setViewModel. The inflate methods let the data binding library build the concrete
 * binding.
 */
package com.zendavel.videocall.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.videocall.LayoutIds;
import com.zendavel.videocall.ui.outgoingpeek.OutgoingPeekViewModel;

/**
 * Abstract Binding Helper Class for 'R.layout.fragment_outgoing_peek': the screen that rings the
 * robot for its remote view.
 */
public abstract class FragmentOutgoingPeekBinding extends ViewDataBinding {

    @NonNull
    public final TextView dialingLayoutName;

    @NonNull
    public final TextView dialingLayoutOutgoingHangUp;

    /**
     * Read during binding and set through setViewModel.
     */
    @Nullable
    protected OutgoingPeekViewModel mViewModel;

    public abstract void setViewModel(@Nullable OutgoingPeekViewModel viewModel);

    @Nullable
    public OutgoingPeekViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * localFieldCount is how many observable fields the subclass watches; the views come in
     * already found.
     */
    protected FragmentOutgoingPeekBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount
        , TextView dialingLayoutName
        , TextView dialingLayoutOutgoingHangUp
    ) {
        super(bindingComponent, root, localFieldCount);
        this.dialingLayoutName = dialingLayoutName;
        this.dialingLayoutOutgoingHangUp = dialingLayoutOutgoingHangUp;
    }

    public static FragmentOutgoingPeekBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Falls back to the default binding component set for the app.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentOutgoingPeekBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // Returns whatever binding the library builds for this layout id, typed by the generic
        // return.
        return ViewDataBinding.inflateInternal(inflater, LayoutIds.fragment_outgoing_peek, root, attachToRoot, bindingComponent);
    }
}

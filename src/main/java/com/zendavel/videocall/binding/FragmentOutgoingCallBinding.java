/*
 * Declares the outgoing-call screen's binding: the name text, the hang-up button and the recycler,
 * plus the OutgoingCallViewModel they bind to. A subclass finds the views, passes them to the
 * constructor and implements setViewModel. The static inflate methods have the data binding
 * library build the concrete binding for the layout.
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
import com.zendavel.videocall.ui.outgoingcall.OutgoingCallViewModel;

/**
 * Abstract Binding Helper Class for 'R.layout.fragment_outgoing_call': the ringing screen of an
 * outgoing call.
 */
public abstract class FragmentOutgoingCallBinding extends ViewDataBinding {

    @NonNull
    public final TextView dialingLayoutName;

    @NonNull
    public final TextView dialingLayoutOutgoingHangUp;

    @NonNull
    public final RecyclerView recycler;

    /**
     * Read during binding and set through setViewModel.
     */
    @Nullable
    protected OutgoingCallViewModel mViewModel;

    public abstract void setViewModel(@Nullable OutgoingCallViewModel viewModel);

    @Nullable
    public OutgoingCallViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * localFieldCount is the number of observable fields the subclass watches; the views arrive
     * already cast from the mapped array.
     */
    protected FragmentOutgoingCallBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount
        , TextView dialingLayoutName
        , TextView dialingLayoutOutgoingHangUp
        , RecyclerView recycler
    ) {
        super(bindingComponent, root, localFieldCount);
        this.dialingLayoutName = dialingLayoutName;
        this.dialingLayoutOutgoingHangUp = dialingLayoutOutgoingHangUp;
        this.recycler = recycler;
    }

    public static FragmentOutgoingCallBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the app-wide default binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentOutgoingCallBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // The result is typed to this class through the generic return of inflateInternal.
        return ViewDataBinding.inflateInternal(inflater, LayoutIds.fragment_outgoing_call, root, attachToRoot, bindingComponent);
    }
}

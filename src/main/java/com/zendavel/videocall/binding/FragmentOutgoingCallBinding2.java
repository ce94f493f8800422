/*
 * Implements the outgoing-call binding: the view model's partner name LiveData fills the name
 * text, and the hang-up button calls cancelCall. setViewModel, onFieldChange and invalidateAll
 * only set bits in mDirtyFlags under the instance lock and request a rebind. executeBindings then
 * reads and clears the bits and touches only the views that depend on them.
 */
package com.zendavel.videocall.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.zendavel.videocall.BR;
import com.zendavel.videocall.ViewIdConstants;
import com.zendavel.videocall.ui.outgoingcall.OutgoingCallViewModel;

/**
 * Shows the partner's name; the hang-up button cancels the call. Dirty bits: 0x1 is the partner
 * name, 0x2 the view model, 0x4 a full rebind.
 */
public class FragmentOutgoingCallBinding2 extends FragmentOutgoingCallBinding {
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Slot 3 holds the untagged recycler; slots 1 and 2 are the tagged name and hang-up views,
        // and slot 0 is the root.
        sViewsWithIds.put(ViewIdConstants.recycler, 3);
    }

    /**
     * Every bit is set until the constructor's invalidateAll narrows it to 0x4.
     */
    private long mDirtyFlags = -1L;

    public FragmentOutgoingCallBinding2(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private FragmentOutgoingCallBinding2(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observable field: the view model's partner name.
        super(bindingComponent, root, 1
                , (android.widget.TextView) bindings[1]
                , (android.widget.TextView) bindings[2]
                , (androidx.recyclerview.widget.RecyclerView) bindings[3]
                );
        ((View) bindings[0]).setTag(null);
        this.dialingLayoutName.setTag(null);
        this.dialingLayoutOutgoingHangUp.setTag(null);
        setRootTag(root);
        // Schedules the first pass. If no view model is set by then, the name stays null and the
        // hang-up button has no listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (BR.viewModel == variableId) {
            setViewModel((OutgoingCallViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable OutgoingCallViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the LiveData registered in executeBindings. Its change sets only 0x1,
        // which refreshes the name but keeps the listener.
        if (localFieldId == 0 && fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final OutgoingCallViewModel viewModel = mViewModel;
        String partnerName = null;
        // Example: after setViewModel the flags are 0x2, so both this block (0x2 & 0x7) and the
        // listener block (0x2 & 0x6) run.
        if ((dirtyFlags & 0x7L) != 0) {
            androidx.lifecycle.MutableLiveData<String> viewModelPartnerName = viewModel != null ? viewModel.getPartnerName() : null;
            // Switches the observation to the current view model's LiveData, or drops it when the
            // view model is null.
            updateLiveDataRegistration(0, viewModelPartnerName);
            if (viewModelPartnerName != null) {
                partnerName = viewModelPartnerName.getValue();
            }
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.dialingLayoutName, partnerName);
        }
        if ((dirtyFlags & 0x6L) != 0) {
            // The lambda keeps the view model that was read at the start of this pass.
            this.dialingLayoutOutgoingHangUp.setOnClickListener(viewModel == null ? null : v -> viewModel.cancelCall());
        }
    }
}

/*
 * Binds the incoming-call screen to an IncomingCallViewModel. The view model's partner name
 * LiveData fills the name text, and the three buttons call answerVideo, answerAudio or reject.
 * setViewModel, onFieldChange and invalidateAll only set bits in mDirtyFlags under the instance
 * lock and request a rebind. executeBindings later reads and clears those bits and updates only
 * the views that depend on them.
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

import com.zendavel.videocall.BR;
import com.zendavel.videocall.LayoutIds;
import com.zendavel.videocall.ViewIdConstants;
import com.zendavel.videocall.ui.incomingcall.IncomingCallViewModel;

/**
 * Binding for 'R.layout.fragment_incoming_call', the ringing screen of an incoming call: the
 * caller's name, answer with video or voice, and reject. Dirty bits: 0x1 is the partner name, 0x2
 * the view model, 0x4 a full rebind.
 */
public class FragmentIncomingCallBinding extends ViewDataBinding {
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // The recycler has no binding tag, so it is found by id and placed in slot 5; slots 1 to 4
        // are the tagged text views.
        sViewsWithIds.put(ViewIdConstants.recycler, 5);
    }

    @NonNull
    public final TextView dialingLayoutName;

    @NonNull
    public final TextView dialingLayoutAnswerVideo;

    @NonNull
    public final TextView dialingLayoutAnswerAudio;

    @NonNull
    public final TextView dialingLayoutIncomingHangUp;

    @NonNull
    public final RecyclerView recycler;

    @Nullable
    protected IncomingCallViewModel mViewModel;

    /**
     * Starts with every bit set; the constructor's invalidateAll then narrows it to 0x4.
     */
    private long mDirtyFlags = -1L;

    public FragmentIncomingCallBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private FragmentIncomingCallBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observable field: the view model's partner name.
        super(bindingComponent, root, 1);
        this.dialingLayoutName = (TextView) bindings[1];
        this.dialingLayoutAnswerVideo = (TextView) bindings[2];
        this.dialingLayoutAnswerAudio = (TextView) bindings[3];
        this.dialingLayoutIncomingHangUp = (TextView) bindings[4];
        this.recycler = (RecyclerView) bindings[5];
        ((View) bindings[0]).setTag(null);
        this.dialingLayoutName.setTag(null);
        this.dialingLayoutAnswerVideo.setTag(null);
        this.dialingLayoutAnswerAudio.setTag(null);
        this.dialingLayoutIncomingHangUp.setTag(null);
        setRootTag(root);
        // Schedules the first pass. If no view model has been set when that pass runs, the name
        // becomes null and the listeners are cleared.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // This is a plain assignment, not an OR, because 0x4 alone already satisfies both
            // masks in executeBindings.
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
            setViewModel((IncomingCallViewModel) variable);
            return true;
        }
        // False tells the caller that this layout has no variable with that id.
        return false;
    }

    public static FragmentIncomingCallBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.inflateInternal(inflater, LayoutIds.fragment_incoming_call, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Nullable
    public IncomingCallViewModel getViewModel() {
        return mViewModel;
    }

    public void setViewModel(@Nullable IncomingCallViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Field 0 is the partner name LiveData registered in executeBindings. A change to it marks
        // only 0x1, so the next pass resets the text but not the listeners.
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
            // Reading and clearing under the lock means a bit set by another thread after this
            // point survives for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final IncomingCallViewModel viewModel = mViewModel;
        String partnerName = null;
        // Example: a name change alone gives 0x1. Since 0x1 & 0x7 = 1, the text updates; since 0x1
        // & 0x6 = 0, the listeners below are left as they are.
        if ((dirtyFlags & 0x7L) != 0) {
            androidx.lifecycle.MutableLiveData<String> viewModelPartnerName = viewModel != null ? viewModel.getPartnerName() : null;
            // Moves the observation to the current view model's LiveData, or drops it when there
            // is no view model.
            updateLiveDataRegistration(0, viewModelPartnerName);
            if (viewModelPartnerName != null) {
                partnerName = viewModelPartnerName.getValue();
            }
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.dialingLayoutName, partnerName);
        }
        if ((dirtyFlags & 0x6L) != 0) {
            // Each lambda captures the view model read above. A new view model sets 0x2 and
            // replaces these listeners, and a null one clears them.
            this.dialingLayoutAnswerVideo.setOnClickListener(viewModel == null ? null : v -> viewModel.answerVideo());
            this.dialingLayoutAnswerAudio.setOnClickListener(viewModel == null ? null : v -> viewModel.answerAudio());
            this.dialingLayoutIncomingHangUp.setOnClickListener(viewModel == null ? null : v -> viewModel.reject());
        }
    }
}

/*
 * Binds the portrait Peek layout to a PeekViewModel. The constructor maps the inflated views into
 * a slot array for FragmentPeekBinding, and setViewModel sets a dirty bit and requests a rebind.
 * executeBindings later reads and clears the bits and installs one shared click listener on the
 * left, right and center buttons. mDirtyFlags is the only state these paths share, each access to
 * it holds this object's lock, and PeekClickListener forwards every click to the model's
 * onControlClick.
 */
package com.zendavel.videocall.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.zendavel.videocall.BR;
import com.zendavel.videocall.ViewIdConstants;

public class FragmentPeekBindingImpl extends FragmentPeekBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view IDs to slots 4 to 16. Slot 0 is the root, and slots 1 to 3 are the right, center
     * and left buttons, which mapBindings finds through their binding tags.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_mainview_container, 4);
        sViewsWithIds.put(ViewIdConstants.constraintLayout2, 5);
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_net_quality, 6);
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_chronometer, 7);
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_audio_signal, 8);
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_action_container, 9);
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_joystick_root, 10);
        sViewsWithIds.put(ViewIdConstants.fragment_joystick_view, 11);
        sViewsWithIds.put(ViewIdConstants.fragment_joystick_focus, 12);
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_horizontal_joystick_root, 13);
        sViewsWithIds.put(ViewIdConstants.fragment_horizontal_joystick_view, 14);
        sViewsWithIds.put(ViewIdConstants.fragment_horizontal_joystick_focus, 15);
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_stats_container, 16);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    // listeners
    private com.zendavel.videocall.binding.FragmentPeekBindingImpl.PeekClickListener clickListener;

    public FragmentPeekBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // 17 slots: the root, three tagged buttons and thirteen ID-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    private FragmentPeekBindingImpl  (androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Nothing here observes a field, so the local field count is 0. Slot 5 goes to
        // constraintLayout2, and constraintLayout3 is null in this layout.
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , null
            , (android.widget.ImageView) bindings[15]
            , (com.zendavel.videocall.ui.videocall.MyJoystickView) bindings[14]
            , (android.widget.ImageView) bindings[12]
            , (com.zendavel.videocall.ui.videocall.MyJoystickView) bindings[11]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[9]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.Chronometer) bindings[7]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.FrameLayout) bindings[13]
            , (android.widget.FrameLayout) bindings[10]
            , (android.widget.FrameLayout) bindings[4]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.FrameLayout) bindings[16]
            , (android.widget.ImageView) bindings[2]
            );
        // The tags only served mapBindings in locating these views, so they are cleared afterward.
        this.leftButton.setTag(null);
        this.rightButton.setTag(null);
        this.centerButton.setTag(null);
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        // setRootTag links this binding to the root view; invalidateAll then schedules the first
        // bind.
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Assigns instead of ORing, since bit 0x2 alone already makes executeBindings redo
                // all of its work.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setViewModel(com.zendavel.videocall.ui.peek.PeekViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x1 records the new model; the listeners change only when executeBindings runs.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Snapshot and clear under the lock, so bits set while the bind runs are kept for the
            // next pass.
            mDirtyFlags = 0;
        }
        com.zendavel.videocall.ui.peek.PeekViewModel viewModel = mViewModel;
        com.zendavel.videocall.binding.FragmentPeekBindingImpl.PeekClickListener viewModelOnControlClickAndroidViewVie = null;

        // Example: right after construction the flags are 0x2, and 0x2 & 0x3 = 0x2, so this branch
        // runs; with no model yet, the listener stays null.
        if ((dirtyFlags & 0x3L) != 0) {



                // The listener is created on first use and then re-pointed at each new model
                // rather than allocated again.
                if (viewModel != null) {
                    // read viewModel::onControlClick
                    viewModelOnControlClickAndroidViewVie = (((clickListener == null) ? (clickListener = new com.zendavel.videocall.binding.FragmentPeekBindingImpl.PeekClickListener()) : clickListener).setValue(viewModel));
                }
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {

            // A null listener clears click handling, so without a model the buttons do nothing.
            // Because the three buttons share one listener, onControlClick tells them apart by the
            // view it receives.
            this.leftButton.setOnClickListener(viewModelOnControlClickAndroidViewVie);
            this.rightButton.setOnClickListener(viewModelOnControlClickAndroidViewVie);
            this.centerButton.setOnClickListener(viewModelOnControlClickAndroidViewVie);
        }
    }
    // Listener Stub Implementations
    public static class PeekClickListener implements android.view.View.OnClickListener{
        private com.zendavel.videocall.ui.peek.PeekViewModel value;
        public PeekClickListener setValue(com.zendavel.videocall.ui.peek.PeekViewModel value) {
            this.value = value;
            // Returns null for a null model, so callers install no listener instead of one that
            // would dereference null.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.value.onControlClick(view); 
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): invalidate all
    flag mapping end*/

    @Override
    public boolean setVariable(int variableId, @androidx.annotation.Nullable Object variable) {
        // Only BR.viewModel is handled. A value of another type makes the cast throw
        // ClassCastException, and other IDs return false.
        if (com.zendavel.videocall.BR.viewModel == variableId) {
            setViewModel((com.zendavel.videocall.ui.peek.PeekViewModel) variable);
            return true;
        }
        return false;
    }
}

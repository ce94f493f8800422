/*
 * Binds the landscape Peek layout to a PeekViewModel through the same FragmentPeekBinding fields
 * as the portrait binding, so callers use leftButton, rightButton and centerButton either way. The
 * constructor maps the views into slots, and setViewModel sets a dirty bit under this object's
 * lock and requests a rebind. executeBindings consumes the bits and installs one
 * PeekLandscapeClickListener on the three buttons, which forwards each click to the model's
 * onControlClick.
 */
package com.zendavel.videocall.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.zendavel.videocall.BR;
import com.zendavel.videocall.ViewIdConstants;

public class FragmentPeekLandscapeBindingImpl extends FragmentPeekBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Same ID-to-slot table as the portrait binding, except that slot 5 holds constraintLayout3.
     * Slots 0 to 3 are the root and the three buttons found by binding tag.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_mainview_container, 4);
        sViewsWithIds.put(ViewIdConstants.constraintLayout3, 5);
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
    private com.zendavel.videocall.binding.FragmentPeekLandscapeBindingImpl.PeekLandscapeClickListener clickListener;

    public FragmentPeekLandscapeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // mapBindings fills 17 slots, one for each index from 0 to 16 that the constructor reads.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    private FragmentPeekLandscapeBindingImpl  (androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Here constraintLayout2 is null and slot 5 is constraintLayout3. Left is slot 1 and right
        // is slot 3, the reverse of the portrait binding, while center stays slot 2.
        super(bindingComponent, root, 0
            , null
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (android.widget.ImageView) bindings[15]
            , (com.zendavel.videocall.ui.videocall.MyJoystickView) bindings[14]
            , (android.widget.ImageView) bindings[12]
            , (com.zendavel.videocall.ui.videocall.MyJoystickView) bindings[11]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[9]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.Chronometer) bindings[7]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.FrameLayout) bindings[13]
            , (android.widget.FrameLayout) bindings[10]
            , (android.widget.FrameLayout) bindings[4]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.FrameLayout) bindings[16]
            , (android.widget.ImageView) bindings[2]
            );
        // Clears the tags after mapBindings has used them to find the three buttons.
        this.leftButton.setTag(null);
        this.rightButton.setTag(null);
        this.centerButton.setTag(null);
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        // setRootTag ties this binding to the root view, and invalidateAll queues the first bind,
        // so the listeners are set even before a model arrives.
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Overwrites any pending bits with 0x2; executeBindings tests 0x3, so this single
                // bit is enough.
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
            // Bit 0x1 marks the new model. notifyPropertyChanged informs observers of this
            // binding, and requestRebind defers the view work.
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
            // Clearing under the same lock means a setViewModel racing with this bind leaves its
            // bit set for another pass.
            mDirtyFlags = 0;
        }
        com.zendavel.videocall.ui.peek.PeekViewModel viewModel = mViewModel;
        com.zendavel.videocall.binding.FragmentPeekLandscapeBindingImpl.PeekLandscapeClickListener viewModelOnControlClickAndroidViewVie = null;

        // Example: setViewModel on an idle binding leaves the flags at 0x1, and 0x1 & 0x3 = 0x1,
        // so the listener is re-pointed at the new model.
        if ((dirtyFlags & 0x3L) != 0) {



                // Only a non-null model gets a listener; the instance is created once and reused
                // across binds.
                if (viewModel != null) {
                    // read viewModel::onControlClick
                    viewModelOnControlClickAndroidViewVie = (((clickListener == null) ? (clickListener = new com.zendavel.videocall.binding.FragmentPeekLandscapeBindingImpl.PeekLandscapeClickListener()) : clickListener).setValue(viewModel));
                }
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {

            // All three buttons share the listener, or all get null when no model is set.
            this.leftButton.setOnClickListener(viewModelOnControlClickAndroidViewVie);
            this.rightButton.setOnClickListener(viewModelOnControlClickAndroidViewVie);
            this.centerButton.setOnClickListener(viewModelOnControlClickAndroidViewVie);
        }
    }
    // Listener Stub Implementations
    public static class PeekLandscapeClickListener implements android.view.View.OnClickListener{
        private com.zendavel.videocall.ui.peek.PeekViewModel value;
        public PeekLandscapeClickListener setValue(com.zendavel.videocall.ui.peek.PeekViewModel value) {
            this.value = value;
            // Returns null for a null model, so no listener that would forward to null is
            // installed.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            // Passes the clicked view so the model can tell the buttons apart.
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
        // Other variable IDs return false, and a value that is not a PeekViewModel makes the cast
        // throw ClassCastException.
        if (com.zendavel.videocall.BR.viewModel == variableId) {
            setViewModel((com.zendavel.videocall.ui.peek.PeekViewModel) variable);
            return true;
        }
        return false;
    }
}

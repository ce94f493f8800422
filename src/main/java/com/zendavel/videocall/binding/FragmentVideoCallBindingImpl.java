/*
 * Binds the video call layout to a VideoCallViewModel, showing camera and microphone state and
 * routing button clicks to the model. setViewModel and the two LiveData observers set bits in
 * mDirtyFlags and request a rebind. executeBindings later snapshots those bits, reads the model's
 * video and mic LiveData values, and applies only the view updates whose bits changed. The video
 * value sets the camera status layout's visibility and the camera button icon, the mic value sets
 * the mic button icon, and one VideoCallClickListener forwards clicks from five views to
 * onControlClick.
 */
package com.zendavel.videocall.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.zendavel.videocall.BR;
import com.zendavel.videocall.ViewIdConstants;

public class FragmentVideoCallBindingImpl extends FragmentVideoCallBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * View IDs map to slots 7 to 23. Slots 1 to 6 hold the camera status layout, back icon, status
     * view, mic button, hang-up button and camera button, found through their binding tags, and
     * slot 0 is the root.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_mainview_container, 7);
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_subview0_container, 8);
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_subview1_container, 9);
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_subview2_container, 10);
        sViewsWithIds.put(ViewIdConstants.constraintLayout2, 11);
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_net_quality, 12);
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_chronometer, 13);
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_audio_signal, 14);
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_action_container, 15);
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_invite, 16);
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_joystick_root, 17);
        sViewsWithIds.put(ViewIdConstants.fragment_joystick_view, 18);
        sViewsWithIds.put(ViewIdConstants.fragment_joystick_focus, 19);
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_horizontal_joystick_root, 20);
        sViewsWithIds.put(ViewIdConstants.fragment_horizontal_joystick_view, 21);
        sViewsWithIds.put(ViewIdConstants.fragment_horizontal_joystick_focus, 22);
        sViewsWithIds.put(ViewIdConstants.fragment_video_call_stats_container, 23);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    // listeners
    private com.zendavel.videocall.binding.FragmentVideoCallBindingImpl.VideoCallClickListener clickListener;

    public FragmentVideoCallBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // 24 slots: the root, six tagged views and seventeen ID-mapped ones.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 24, sIncludes, sViewsWithIds));
    }
    private FragmentVideoCallBindingImpl  (androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 2 reserves observer slots 0 and 1 for the camera and mic LiveData
        // registered in executeBindings.
        super(bindingComponent, root, 2
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[11]
            , (android.widget.ImageView) bindings[22]
            , (com.zendavel.videocall.ui.videocall.MyJoystickView) bindings[21]
            , (android.widget.ImageView) bindings[19]
            , (com.zendavel.videocall.ui.videocall.MyJoystickView) bindings[18]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[15]
            , (android.widget.ImageView) bindings[14]
            , (android.widget.Chronometer) bindings[13]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.FrameLayout) bindings[20]
            , (android.widget.ImageView) bindings[16]
            , (android.widget.FrameLayout) bindings[17]
            , (android.widget.FrameLayout) bindings[7]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.FrameLayout) bindings[23]
            , (android.widget.FrameLayout) bindings[8]
            , (android.widget.FrameLayout) bindings[9]
            , (android.widget.FrameLayout) bindings[10]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[6]
            );
        // These tags were the markers mapBindings used to find the six views, so they are cleared
        // once mapping is done.
        this.cameraStatusLayout.setTag(null);
        this.cameraStatusView.setTag(null);
        this.hangUpButton.setTag(null);
        this.backIcon.setTag(null);
        this.micButton.setTag(null);
        this.cameraButton.setTag(null);
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is the invalidate-all bit. It is part of every mask tested in
                // executeBindings (0xd, 0xe and 0xc), so it forces every view update.
                mDirtyFlags = 0x8L;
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
    public void setViewModel(com.zendavel.videocall.ui.videocall.VideoCallViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x4 marks a new model. Because it is in masks 0xd, 0xe and 0xc, a model change
            // re-reads both LiveData values and reinstalls the listeners.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId matches the index passed to updateLiveDataRegistration: 0 for the camera
        // LiveData and 1 for the mic LiveData. Unknown IDs report no change.
        switch (localFieldId) {
            case 0 :
                return onChangeCameraState((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 1 :
                return onChangeMicState((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeCameraState(androidx.lifecycle.MutableLiveData<java.lang.Boolean> CameraState, int fieldId) {
        // Only a whole-value change (BR._all) counts. It sets bit 0x1 so the next bind refreshes
        // just the camera-driven views, and returning true lets the base class request that
        // rebind.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeMicState(androidx.lifecycle.MutableLiveData<java.lang.Boolean> MicState, int fieldId) {
        // Same rule for the mic LiveData, which sets bit 0x2 so only the mic icon is refreshed.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and clear under the lock; bits set while the bind runs are kept for the
            // following pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelCameraState = null;
        com.zendavel.videocall.ui.videocall.VideoCallViewModel viewModel = mViewModel;
        com.zendavel.videocall.binding.FragmentVideoCallBindingImpl.VideoCallClickListener viewModelOnControlClickAndroidViewVie = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelMicState = null;
        // One boolean holds the camera value and is then reused for the mic value, so the camera
        // results must be computed before the mic block overwrites it.
        boolean androidxDatabindingViewDataBindingCastTrueValue = false;
        android.graphics.drawable.Drawable cameraStateBooleanCameraButtonAndroidContentContextGetDrawable = null;
        android.graphics.drawable.Drawable micStateBooleanMicButtonAndroidContentContextGetDrawable = null;
        int cameraStateBooleanCameraStatusLayoutAndroidViewVisibilityVisible = 0;

        // 0xf covers all four input bits. The masks below pick camera work (0x1, 0x4 and 0x8 make
        // 0xd), mic work (0x2, 0x4 and 0x8 make 0xe) and listener work (0x4 and 0x8 make 0xc).
        if ((dirtyFlags & 0xfL) != 0) {


            if ((dirtyFlags & 0xdL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.cameraState
                        viewModelCameraState = viewModel.getVideoEnabledValue();
                    }
                    // Registering the current LiveData in slot 0 makes its later changes call
                    // onFieldChange(0, ...), and a null value removes the previous registration.
                    // LiveData changes reach the binding only once a lifecycle owner is set on it.
                    updateLiveDataRegistration(0, viewModelCameraState);


                    // read safeUnbox(viewModel.cameraState.getValue())
                    androidxDatabindingViewDataBindingCastTrueValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelCameraState != null ? viewModelCameraState.getValue() : null);
                if((dirtyFlags & 0xdL) != 0) {
                    if(androidxDatabindingViewDataBindingCastTrueValue) {
                            dirtyFlags |= 0x20L;
                            dirtyFlags |= 0x80L;
                    }
                    else {
                            dirtyFlags |= 0x10L;
                            dirtyFlags |= 0x40L;
                    }
                }


                // read cameraState ? View.VISIBLE : View.GONE
                cameraStateBooleanCameraStatusLayoutAndroidViewVisibilityVisible = ((androidxDatabindingViewDataBindingCastTrueValue) ? (android.view.View.VISIBLE) : (android.view.View.GONE));


                // safeUnbox turns a null LiveData or a null value into false, so without a model
                // the status layout is GONE and camera_off is chosen. Example:
                // getVideoEnabledValue() holding true gives VISIBLE and camera_on.
                if(androidxDatabindingViewDataBindingCastTrueValue) {
                    // read cameraState ? camera_on : camera_off
                    cameraStateBooleanCameraButtonAndroidContentContextGetDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(cameraButton.getContext(), com.zendavel.videocall.DrawableIds.camera_on);
                }
                else {
                    // read cameraState ? camera_on : camera_off
                    cameraStateBooleanCameraButtonAndroidContentContextGetDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(cameraButton.getContext(), com.zendavel.videocall.DrawableIds.camera_off);
                }
            }
            if ((dirtyFlags & 0xeL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.micState
                        viewModelMicState = viewModel.getMicEnabledValue();
                    }
                    // Slot 1 is the mic LiveData. A mic change sets only 0x2, which updates the
                    // mic icon without touching the camera views.
                    updateLiveDataRegistration(1, viewModelMicState);


                    // read safeUnbox(viewModel.micState.getValue())
                    androidxDatabindingViewDataBindingCastTrueValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelMicState != null ? viewModelMicState.getValue() : null);
                if((dirtyFlags & 0xeL) != 0) {
                    if(androidxDatabindingViewDataBindingCastTrueValue) {
                            dirtyFlags |= 0x200L;
                    }
                    else {
                            dirtyFlags |= 0x100L;
                    }
                }



                // As with the camera value, a missing model or a null value gives false and the
                // mic_off icon.
                if(androidxDatabindingViewDataBindingCastTrueValue) {
                    // read micState ? mic_on : mic_off
                    micStateBooleanMicButtonAndroidContentContextGetDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(micButton.getContext(), com.zendavel.videocall.DrawableIds.mic_on);
                }
                else {
                    // read micState ? mic_on : mic_off
                    micStateBooleanMicButtonAndroidContentContextGetDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(micButton.getContext(), com.zendavel.videocall.DrawableIds.mic_off);
                }
            }
            // Listeners depend only on the model reference, so LiveData changes alone (0x1 or 0x2)
            // skip this block.
            if ((dirtyFlags & 0xcL) != 0) {



                    // A single listener is created on first use and re-pointed at each new model.
                    if (viewModel != null) {
                        // read viewModel::onControlClick
                        viewModelOnControlClickAndroidViewVie = (((clickListener == null) ? (clickListener = new com.zendavel.videocall.binding.FragmentVideoCallBindingImpl.VideoCallClickListener()) : clickListener).setValue(viewModel));
                    }
            }
        }
        // batch finished
        if ((dirtyFlags & 0xdL) != 0) {

            // Example: flags of 0x2 from a mic change give 0x2 & 0xd = 0, so the camera views stay
            // as they are even though the shared boolean now holds the mic value.
            this.cameraStatusLayout.setVisibility(cameraStateBooleanCameraStatusLayoutAndroidViewVisibilityVisible);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.cameraButton, cameraStateBooleanCameraButtonAndroidContentContextGetDrawable);
        }
        if ((dirtyFlags & 0xcL) != 0) {

            // With no model the listener is null and these five views lose click handling. The
            // shared listener passes the clicked view so onControlClick can tell them apart.
            this.cameraStatusView.setOnClickListener(viewModelOnControlClickAndroidViewVie);
            this.hangUpButton.setOnClickListener(viewModelOnControlClickAndroidViewVie);
            this.backIcon.setOnClickListener(viewModelOnControlClickAndroidViewVie);
            this.micButton.setOnClickListener(viewModelOnControlClickAndroidViewVie);
            this.cameraButton.setOnClickListener(viewModelOnControlClickAndroidViewVie);
        }
        if ((dirtyFlags & 0xeL) != 0) {

            // Applies the drawable picked in the mic block; runs when bit 0x2, 0x4 or 0x8 is set.
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.micButton, micStateBooleanMicButtonAndroidContentContextGetDrawable);
        }
    }
    // Listener Stub Implementations
    public static class VideoCallClickListener implements android.view.View.OnClickListener{
        private com.zendavel.videocall.ui.videocall.VideoCallViewModel value;
        public VideoCallClickListener setValue(com.zendavel.videocall.ui.videocall.VideoCallViewModel value) {
            this.value = value;
            // Returns null for a null model, so no listener that would dereference null is
            // installed.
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
        flag 0 (0x1L): viewModel.cameraState
        flag 1 (0x2L): viewModel.micState
        flag 2 (0x4L): viewModel
        flag 3 (0x8L): invalidate all
        flag 4 (0x10L): !cameraState, layout GONE
        flag 5 (0x20L): cameraState, layout VISIBLE
        flag 6 (0x40L): !cameraState, camera_off
        flag 7 (0x80L): cameraState, camera_on
        flag 8 (0x100L): !micState, mic_off
        flag 9 (0x200L): micState, mic_on
    flag mapping end*/

    @Override
    public boolean setVariable(int variableId, @androidx.annotation.Nullable Object variable) {
        // Only BR.viewModel is handled. A value of another type makes the cast throw
        // ClassCastException, and other IDs return false.
        if (com.zendavel.videocall.BR.viewModel == variableId) {
            setViewModel((com.zendavel.videocall.ui.videocall.VideoCallViewModel) variable);
            return true;
        }
        return false;
    }
}

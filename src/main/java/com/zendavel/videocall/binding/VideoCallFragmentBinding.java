/*
 * Binds the video-call screen's views to a VideoCallViewModel. The constructor casts the mapped
 * view array into the parent class's fields and clears binding tags. The view model's
 * video-enabled and mic-enabled LiveData are registered as observable slots 0 and 1. Changes to
 * those LiveData, to the view model, or a full invalidation each set a bit in dirtyFlags: 0x1
 * camera, 0x2 mic, 0x4 view model, 0x8 all. executeBindings then recomputes only the views whose
 * masks intersect those bits. Every control click goes through one shared ClickListener to the
 * view model's onControlClick.
 */
package com.zendavel.videocall.binding;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zendavel.videocall.CallStates;
import com.zendavel.videocall.DrawableIds;
import com.zendavel.videocall.ViewIdConstants;
import com.zendavel.videocall.ui.videocall.VideoCallViewModel;

public class VideoCallFragmentBinding extends FragmentVideoCallBinding {

    /**
     * Created lazily in executeBindings and reused across passes; only the view model it points at
     * is replaced.
     */
    private ClickListener clickListener;
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Maps view ids to slots 7 through 23 of the 24-slot array; slots 0 to 6 hold the root and
        // the views whose tags the constructor clears.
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

    /**
     * Slot 0 of the bindings array, the layout root.
     */
    @NonNull
    private final ConstraintLayout rootLayout;

    /**
     * The joystick focus images, which in this layout take the control clicks too.
     */
    private final android.widget.ImageView joystickFocusIcon;
    private final android.widget.ImageView horizontalFocusIcon;

    /**
     * Bits: 0x1 video LiveData changed, 0x2 mic LiveData changed, 0x4 view model replaced, 0x8
     * full rebind. -1 until initDirtyFlags sets 0x8.
     */
    private long dirtyFlags = -1L;

    public VideoCallFragmentBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 24, sIncludes, sViewsWithIds));
    }

    private VideoCallFragmentBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The count of 2 reserves the two observable slots later filled by
        // updateLiveDataRegistration with the video and mic LiveData.
        super(bindingComponent, root, 2
                ,(androidx.constraintlayout.widget.ConstraintLayout) bindings[11]
                ,(android.widget.ImageView) bindings[22]
                ,(com.zendavel.videocall.ui.videocall.MyJoystickView) bindings[21]
                ,(android.widget.ImageView) bindings[19]
                ,(com.zendavel.videocall.ui.videocall.MyJoystickView) bindings[18]
                ,(androidx.constraintlayout.widget.ConstraintLayout) bindings[15]
                ,(android.widget.ImageView) bindings[14]
                ,(android.widget.Chronometer) bindings[13]
                ,(androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
                ,(android.widget.ImageView) bindings[1]
                ,(android.widget.FrameLayout) bindings[20]
                ,(android.widget.ImageView) bindings[16]
                ,(android.widget.FrameLayout) bindings[17]
                ,(android.widget.FrameLayout) bindings[7]
                ,(android.widget.ImageView) bindings[12]
                ,(android.widget.FrameLayout) bindings[23]
                ,(android.widget.FrameLayout) bindings[8]
                ,(android.widget.FrameLayout) bindings[9]
                ,(android.widget.FrameLayout) bindings[10]
                ,(android.widget.ImageView) bindings[3]
                ,(android.widget.ImageView) bindings[6]
                ,(android.widget.ImageView) bindings[2]
                ,(android.widget.ImageView) bindings[4]
                );
        // The same views passed to the parent at slots 19 and 22, kept here so executeBindings can
        // attach the click listener to them.
        this.joystickFocusIcon = (android.widget.ImageView) bindings[19];
        this.horizontalFocusIcon = (android.widget.ImageView) bindings[22];
        this.cameraStatusLayout.setTag(null);
        this.inviteButton.setTag(null);
        this.joystickFocusIcon.setTag(null);
        this.horizontalFocusIcon.setTag(null);
        this.micButton.setTag(null);
        this.cameraButton.setTag(null);
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Sets 0x8 so the first pass evaluates every mask.
        initDirtyFlags();
    }

    private boolean onMicStateChanged(MutableLiveData<Boolean> viewModelMicEnabled, int fieldId) {
        // Only a change to the LiveData value itself counts; any other field id is ignored and no
        // rebind is requested.
        if (fieldId == CallStates.STATE_ZERO) {
            synchronized(this) {
                dirtyFlags |= 0x2L;
            }
            // Returning true tells the base class that a rebind is needed.
            return true;
        }
        return false;
    }

    private boolean onCameraStateChanged(MutableLiveData<Boolean> viewModelVideoEnabled, int fieldId) {
        if (fieldId == CallStates.STATE_ZERO) {
            synchronized(this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable VideoCallViewModel Model) {
        this.mViewModel = Model;
        synchronized(this) {
            // Bit 0x4 is part of all three masks, so a new view model refreshes the camera, the
            // mic and the listeners.
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(CallStates.STATE_TWO);
        super.requestRebind();
    }

    public void initDirtyFlags() {
        synchronized(this) {
            dirtyFlags = 0x8L;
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
        // Slot numbers match the updateLiveDataRegistration calls in executeBindings: 0 is video
        // and 1 is mic.
        switch (localFieldId) {
            case 0 :
                return onCameraStateChanged((MutableLiveData<Boolean>) observable, fieldId);
            case 1 :
                return onMicStateChanged((MutableLiveData<Boolean>) observable, fieldId);
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot then clear under the lock, so a LiveData change during this pass sets a
            // fresh bit for the next pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        VideoCallViewModel viewModel = this.mViewModel;
        int cameraStatusLayoutVisibility = 0;
        Drawable micButtonDrawable;
        ClickListener viewModelOnClick;
        Drawable cameraButtonDrawable;
        // Example: the mic LiveData changes, giving flags 0x2. Then 0x2 & 0xd is 0, so the camera
        // branch is skipped; 0x2 & 0xe is nonzero, so the mic is redrawn; 0x2 & 0xc is 0, so the
        // listeners stay as they were.
        if ((dirtyFlags & 0xfL) != 0) {
            long cameraDirtyFlags = dirtyFlags & 0xdL;
            if (cameraDirtyFlags != 0) {
                LiveData<Boolean> videoEnabled;
                if (viewModel != null) {
                    videoEnabled = viewModel.getVideoEnabledValue();
                } else {
                    videoEnabled = null;
                }
                // Re-points observable slot 0 at the current view model's LiveData; passing null
                // drops the previous observation.
                updateLiveDataRegistration(0, videoEnabled);
                Boolean videoEnabledValue;
                if (videoEnabled != null) {
                    videoEnabledValue = videoEnabled.getValue();
                } else {
                    videoEnabledValue = null;
                }
                // safeUnbox turns a null Boolean into false, so a missing view model or an unset
                // value hides the status layout and shows camera_off.
                boolean showCameraStatus = ViewDataBinding.safeUnbox(videoEnabledValue);
                boolean cameraOn = ViewDataBinding.safeUnbox(videoEnabledValue);
                if (cameraDirtyFlags != 0) {
                    dirtyFlags |= showCameraStatus ? 0x20L : 0x10L;
                }
                if ((dirtyFlags & 0xdL) != 0) {
                    dirtyFlags |= cameraOn ? 0x80L : 0x40L;
                }
                // Otherwise the visibility stays 0, which is View.VISIBLE.
                if (!showCameraStatus) {
                    cameraStatusLayoutVisibility = View.GONE;
                }
                Context cameraButtonContext;
                int cameraDrawableId;
                if (cameraOn) {
                    cameraButtonContext = cameraButton.getContext();
                    cameraDrawableId = DrawableIds.camera_on;
                } else {
                    cameraButtonContext = cameraButton.getContext();
                    cameraDrawableId = DrawableIds.camera_off;
                }
                cameraButtonDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(cameraButtonContext, cameraDrawableId);
            } else {
                cameraButtonDrawable = null;
            }
            long micDirtyFlags = dirtyFlags & 0xeL;
            if (micDirtyFlags != 0) {
                LiveData<Boolean> micEnabled;
                if (viewModel != null) {
                    micEnabled = viewModel.getMicEnabledValue();
                } else {
                    micEnabled = null;
                }
                // Same rebinding of slot 1 for the mic LiveData, so a replaced view model stops
                // driving this view.
                updateLiveDataRegistration(1, micEnabled);
                boolean micOn = ViewDataBinding.safeUnbox(micEnabled != null ? micEnabled.getValue() : null);
                if (micDirtyFlags != 0) {
                    dirtyFlags |= micOn ? 0x200L : 0x100L;
                }
                micButtonDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(micButton.getContext(), micOn ? DrawableIds.mic_on : DrawableIds.mic_off);
            } else {
                micButtonDrawable = null;
            }
            // Mask 0xc is the view-model and full-rebind bits. Without a view model the listener
            // is null, which clears the click handlers below.
            if ((dirtyFlags & 0xcL) != 0 && viewModel != null) {
                ClickListener listener = clickListener;
                if (listener == null) {
                    listener = new ClickListener();
                    clickListener = listener;
                }
                viewModelOnClick = listener.withViewModel(viewModel);
            } else {
                viewModelOnClick = null;
            }
        } else {
            viewModelOnClick = null;
            micButtonDrawable = null;
            cameraButtonDrawable = null;
        }
        if ((dirtyFlags & 0xdL) != 0) {
            this.cameraStatusLayout.setVisibility(cameraStatusLayoutVisibility);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.cameraButton, cameraButtonDrawable);
        }
        // One listener serves five controls; the view model tells them apart by the view passed to
        // onControlClick.
        if ((dirtyFlags & 0xcL) != 0) {
            this.inviteButton.setOnClickListener(viewModelOnClick);
            this.joystickFocusIcon.setOnClickListener(viewModelOnClick);
            this.horizontalFocusIcon.setOnClickListener(viewModelOnClick);
            this.micButton.setOnClickListener(viewModelOnClick);
            this.cameraButton.setOnClickListener(viewModelOnClick);
        }
        if ((dirtyFlags & 0xeL) != 0) {
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.micButton, micButtonDrawable);
        }
    }
    @Override
    public void invalidateAll() {
        // A full invalidation re-evaluates all three masks through bit 0x8.
        initDirtyFlags();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Only STATE_TWO is handled; other ids return false.
        if (CallStates.STATE_TWO == variableId) {
            setViewModel((VideoCallViewModel) variable);
            return true;
        }
        return false;
    }

    // Listener Stub Implementations

    public static class ClickListener implements android.view.View.OnClickListener{
        private VideoCallViewModel viewModel;

        public ClickListener withViewModel(VideoCallViewModel viewModel) {
            this.viewModel = viewModel;
            // Returning null for a null view model keeps onClick from ever being wired to a null
            // target.
            return (viewModel == null) ? null : this;
        }

        @Override
        public void onClick(android.view.View arg0) {
            // Forwards the clicked view so the view model can tell which control was pressed.
            this.viewModel.onControlClick(arg0);
        }
    }
}

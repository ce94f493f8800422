/*
 * Each property returns a field of the generated binding directly, so no view is looked up at call
 * time. The name on the left is the one callers use; the field on the right comes from the
 * layout's id. Some pairs differ in meaning, so a renamed layout id means changing the field here.
 */
package com.zendavel.videocall.ui.videocall

import android.widget.FrameLayout
import android.widget.ImageView
import com.zendavel.videocall.binding.FragmentVideoCallBinding

// The views of fragment_video_call by their ids, as VideoCallFragment names them.

val FragmentVideoCallBinding.fragmentVideoCallAudioSignal: ImageView get() = audioSignalIcon
val FragmentVideoCallBinding.fragmentVideoCallHangup: ImageView get() = hangUpButton
val FragmentVideoCallBinding.fragmentVideoCallHorizontalJoystickRoot: FrameLayout get() = horizontalJoystickRoot
val FragmentVideoCallBinding.fragmentVideoCallInvite: ImageView get() = inviteButton
val FragmentVideoCallBinding.fragmentVideoCallJoystickRoot: FrameLayout get() = joystickRoot
val FragmentVideoCallBinding.fragmentVideoCallMainviewContainer: FrameLayout get() = mainViewContainer
val FragmentVideoCallBinding.fragmentVideoCallNetQuality: ImageView get() = netQualityIcon
val FragmentVideoCallBinding.fragmentVideoCallSubview0Container: FrameLayout get() = subview0Container
val FragmentVideoCallBinding.fragmentVideoCallSubview1Container: FrameLayout get() = subview1Container
val FragmentVideoCallBinding.fragmentVideoCallSubview2Container: FrameLayout get() = subview2Container
/**
 * Callers that switch the audio device get the backIcon view, and callers that switch the camera
 * get cameraStatusView.
 */
val FragmentVideoCallBinding.fragmentVideoCallSwitchAudioDevice: ImageView get() = backIcon
val FragmentVideoCallBinding.fragmentVideoCallSwitchCamera: ImageView get() = cameraStatusView
val FragmentVideoCallBinding.fragmentVideoCallToggleAudio: ImageView get() = micButton
val FragmentVideoCallBinding.fragmentVideoCallToggleVideo: ImageView get() = cameraButton

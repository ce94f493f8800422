package com.zendavel.videocall.ui.peek

import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendavel.videocall.R
import com.zendavel.videocall.binding.FragmentPeekBinding

// The views of fragment_peek by their ids, as PeekFragment names them.

val FragmentPeekBinding.fragmentVideoCallAudioSignal: ImageView get() = audioSignalIcon
val FragmentPeekBinding.fragmentVideoCallHangup: ImageView get() = centerButton
val FragmentPeekBinding.fragmentVideoCallHorizontalJoystickRoot: FrameLayout get() = horizontalJoystickRoot
val FragmentPeekBinding.fragmentVideoCallJoystickRoot: FrameLayout get() = joystickRoot
val FragmentPeekBinding.fragmentVideoCallMainviewContainer: FrameLayout get() = mainViewContainer
val FragmentPeekBinding.fragmentVideoCallScreenshot: ImageView get() = leftButton
val FragmentPeekBinding.fragmentVideoCallToggleAudio: ImageView get() = rightButton

/**
 * The layout that holds the video and the controls: constraintLayout2, or constraintLayout3 in
 * landscape.
 */
val FragmentPeekBinding.mainContainer: ConstraintLayout
    get() = root.findViewById(R.id.constraintLayout2) ?: root.findViewById(R.id.constraintLayout3)

/*
 * Declares the views and VideoCallViewModel slot of the video call screen binding, plus inflate
 * methods that build it from the fragment_video_call layout. A subclass finds the views and hands
 * them in order to the protected constructor, which copies eighteen of them into public fields.
 * The subclass also implements setViewModel, which stores the model in mViewModel for getViewModel
 * and schedules a bind.
 */
package com.zendavel.videocall.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zendavel.videocall.LayoutIds;
import com.zendavel.videocall.ui.videocall.MyJoystickView;
import com.zendavel.videocall.ui.videocall.VideoCallViewModel;

public abstract class FragmentVideoCallBinding extends ViewDataBinding {
  public final ConstraintLayout mainContainer;

  public final ConstraintLayout actionContainer;

  public final ImageView audioSignalIcon;

  public final Chronometer chronometer;

  public final ConstraintLayout cameraStatusLayout;

  public final ImageView cameraStatusView;

  public final FrameLayout horizontalJoystickRoot;

  public final ImageView inviteButton;

  public final FrameLayout joystickRoot;

  public final FrameLayout mainViewContainer;

  public final ImageView netQualityIcon;

  public final FrameLayout subview0Container;

  public final FrameLayout subview1Container;

  public final FrameLayout subview2Container;

  public final ImageView hangUpButton;

  public final ImageView backIcon;

  public final ImageView micButton;

  public final ImageView cameraButton;

  /**
   * Null until setViewModel is called; subclasses read it when binding.
   */
  protected VideoCallViewModel mViewModel;

  /**
   * The 24 view parameters must arrive in this exact order. The joystick views, their focus images
   * and the stats container are accepted without being stored here.
   */
  protected FragmentVideoCallBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout constraintLayout2, ImageView fragmentHorizontalJoystickFocus,
      MyJoystickView fragmentHorizontalJoystickView, ImageView fragmentJoystickFocus,
      MyJoystickView fragmentJoystickView, ConstraintLayout fragmentVideoCallActionContainer,
      ImageView fragmentVideoCallAudioSignal, Chronometer fragmentVideoCallChronometer,
      ConstraintLayout fragmentVideoCallCameraStatusLayout, ImageView fragmentVideoCallCameraStatusView,
      FrameLayout fragmentVideoCallHorizontalJoystickRoot, ImageView fragmentVideoCallInvite,
      FrameLayout fragmentVideoCallJoystickRoot, FrameLayout fragmentVideoCallMainviewContainer,
      ImageView fragmentVideoCallNetQuality, FrameLayout fragmentVideoCallStatsContainer,
      FrameLayout fragmentVideoCallSubview0Container,
      FrameLayout fragmentVideoCallSubview1Container,
      FrameLayout fragmentVideoCallSubview2Container, ImageView mainviewHangup,
      ImageView videoListBarBackIcon, ImageView videolistMic, ImageView videolistCamera) {
    super(_bindingComponent, _root, _localFieldCount);
    // Field names differ from the layout's view names: constraintLayout2 becomes mainContainer,
    // mainviewHangup becomes hangUpButton, videolistMic becomes micButton and videolistCamera
    // becomes cameraButton.
    this.mainContainer = constraintLayout2;
    this.actionContainer = fragmentVideoCallActionContainer;
    this.audioSignalIcon = fragmentVideoCallAudioSignal;
    this.chronometer = fragmentVideoCallChronometer;
    this.cameraStatusLayout = fragmentVideoCallCameraStatusLayout;
    this.cameraStatusView = fragmentVideoCallCameraStatusView;
    this.horizontalJoystickRoot = fragmentVideoCallHorizontalJoystickRoot;
    this.inviteButton = fragmentVideoCallInvite;
    this.joystickRoot = fragmentVideoCallJoystickRoot;
    this.mainViewContainer = fragmentVideoCallMainviewContainer;
    this.netQualityIcon = fragmentVideoCallNetQuality;
    this.subview0Container = fragmentVideoCallSubview0Container;
    this.subview1Container = fragmentVideoCallSubview1Container;
    this.subview2Container = fragmentVideoCallSubview2Container;
    this.hangUpButton = mainviewHangup;
    this.backIcon = videoListBarBackIcon;
    this.micButton = videolistMic;
    this.cameraButton = videolistCamera;
  }

  public abstract void setViewModel(VideoCallViewModel viewModel);

  public VideoCallViewModel getViewModel() {
    return mViewModel;
  }

  public static FragmentVideoCallBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    // Passes the library's default binding component, so the three-argument form covers callers
    // without a custom component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentVideoCallBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    // Inflates fragment_video_call and returns its binding cast to this type. When attachToRoot is
    // false, root only supplies layout parameters and the new view is not added to it.
    return ViewDataBinding.<FragmentVideoCallBinding>inflateInternal(inflater, LayoutIds.fragment_video_call, root, attachToRoot, component);
  }
}

/*
 * Declares the view fields and PeekViewModel slot shared by the Peek screen bindings, and the
 * inflate methods that build one from the fragment_peek layout. A subclass finds the views and
 * passes them in order to the protected constructor, which copies ten of them into public fields.
 * The subclass also implements setViewModel, which stores the model in mViewModel and schedules a
 * bind.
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
import com.zendavel.videocall.ui.peek.PeekViewModel;
import com.zendavel.videocall.ui.videocall.MyJoystickView;

public abstract class FragmentPeekBinding extends ViewDataBinding {
  public final ConstraintLayout actionContainer;

  public final ImageView audioSignalIcon;

  public final Chronometer chronometer;

  public final ImageView leftButton;

  public final FrameLayout horizontalJoystickRoot;

  public final FrameLayout joystickRoot;

  public final FrameLayout mainViewContainer;

  public final ImageView netQualityIcon;

  public final ImageView rightButton;

  public final ImageView centerButton;

  /**
   * Null until a subclass's setViewModel stores a model; getViewModel returns it unchanged.
   */
  protected PeekViewModel mViewModel;

  /**
   * The portrait and landscape subclasses each pass null for whichever of constraintLayout2 and
   * constraintLayout3 their layout lacks. The joystick views, their focus images and the stats
   * container are accepted without being stored here.
   */
  protected FragmentPeekBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout constraintLayout2, ConstraintLayout constraintLayout3,
      ImageView fragmentHorizontalJoystickFocus, MyJoystickView fragmentHorizontalJoystickView,
      ImageView fragmentJoystickFocus, MyJoystickView fragmentJoystickView,
      ConstraintLayout fragmentVideoCallActionContainer, ImageView fragmentVideoCallAudioSignal,
      Chronometer fragmentVideoCallChronometer, ImageView fragmentVideoCallLeft,
      FrameLayout fragmentVideoCallHorizontalJoystickRoot,
      FrameLayout fragmentVideoCallJoystickRoot,
      FrameLayout fragmentVideoCallMainviewContainer, ImageView fragmentVideoCallNetQuality,
      ImageView fragmentVideoCallRight, FrameLayout fragmentVideoCallStatsContainer,
      ImageView fragmentVideoListBarBackIcon) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionContainer = fragmentVideoCallActionContainer;
    this.audioSignalIcon = fragmentVideoCallAudioSignal;
    this.chronometer = fragmentVideoCallChronometer;
    this.leftButton = fragmentVideoCallLeft;
    this.horizontalJoystickRoot = fragmentVideoCallHorizontalJoystickRoot;
    this.joystickRoot = fragmentVideoCallJoystickRoot;
    this.mainViewContainer = fragmentVideoCallMainviewContainer;
    this.netQualityIcon = fragmentVideoCallNetQuality;
    this.rightButton = fragmentVideoCallRight;
    // centerButton is filled from the back-icon parameter.
    this.centerButton = fragmentVideoListBarBackIcon;
  }

  public abstract void setViewModel(PeekViewModel viewModel);

  public PeekViewModel getViewModel() {
    return mViewModel;
  }

  public static FragmentPeekBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    // Passes the library's default binding component, so callers without a custom component can
    // use the three-argument form.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentPeekBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    // With attachToRoot false, the inflated view is not added to root, which then only supplies
    // layout parameters.
    return ViewDataBinding.<FragmentPeekBinding>inflateInternal(inflater, LayoutIds.fragment_peek, root, attachToRoot, component);
  }
}

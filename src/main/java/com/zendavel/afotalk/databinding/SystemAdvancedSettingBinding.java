/*
 * Declares the data-binding holder for the system advanced-setting layout: three switches, a
 * content container, the root frame, and the view model that receives switch changes. The static
 * inflate methods inflate R.layout.fragment_system_advanced_setting through
 * ViewDataBinding.inflateInternal. The concrete subclass supplies setCallback. Views are passed in
 * by the subclass after it locates them in the inflated root.
 */
package com.zendavel.afotalk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zendavel.afotalk.R;
import com.zendavel.afotalk.setting.user.AdvancedSettingViewModel;
import com.zendavel.afotalk.utils.MarqueeTextAlignLeftView;

public abstract class SystemAdvancedSettingBinding extends ViewDataBinding {
  public final Switch switchFirst;

  public final Switch switchSecond;

  public final Switch switchThird;

  public final LinearLayout contentLayout;

  public final FrameLayout frameLayout;

  /**
   * Read through getCallback; only subclasses assign it, via setCallback.
   */
  protected AdvancedSettingViewModel callback;

  /**
   * Receives the views already located by the subclass, in the order switches, marquee text view,
   * container, frame.
   */
  protected SystemAdvancedSettingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Switch switchFirst, Switch switchSecond, Switch switchThird, MarqueeTextAlignLeftView advancedSettingText,
      LinearLayout contentLayout, FrameLayout frameLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.switchFirst = switchFirst;
    this.switchSecond = switchSecond;
    this.switchThird = switchThird;
    this.contentLayout = contentLayout;
    this.frameLayout = frameLayout;
  }

  public abstract void setCallback(AdvancedSettingViewModel callback);

  public AdvancedSettingViewModel getCallback() {
    return callback;
  }

  public static SystemAdvancedSettingBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument form, using the default binding component from
    // DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static SystemAdvancedSettingBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_system_advanced_setting, root, attachToRoot, component);
  }
}

/*
 * Concrete binding that wires the three advanced-setting switches to the view model. The
 * constructor maps the inflated views into a six-slot array, clears their binding tags and calls
 * invalidateAll. invalidateAll sets dirty bit 0x2 and requests a rebind, and executeBindings then
 * attaches one CheckedChangeListener per switch. Each listener calls onItemChecked with its source
 * id, which forwards to whichever callback is current at toggle time. setCallback only sets bit
 * 0x1, so a new callback takes effect on the next toggle without re-attaching listeners.
 */
package com.zendavel.afotalk.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;

import com.zendavel.afotalk.R;
import com.zendavel.afotalk.setting.user.AdvancedSettingViewModel;
import com.zendavel.afotalk.ui.listener.CheckedChangeListener;
import com.zendavel.afotalk.utils.MarqueeTextAlignLeftView;

public class SystemAdvancedSettingBindingImpl extends SystemAdvancedSettingBinding implements CheckedChangeListener.CheckedChangeCallback {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Puts the advanced-setting text view in slot 5 of the array mapBindings fills; the private
     * constructor reads slots 0 to 4 for the other views.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.advanced_setting_text, 5);
    }

    // listeners
    private final CompoundButton.OnCheckedChangeListener thirdListener;
    private final CompoundButton.OnCheckedChangeListener firstListener;
    private final CompoundButton.OnCheckedChangeListener secondListener;
    // dirty flag
    private long mDirtyFlags = -1L;

    public SystemAdvancedSettingBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Asks for six slots: 0 frame, 1 content layout, 2 to 4 switches, 5 text view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private SystemAdvancedSettingBindingImpl(DataBindingComponent bindingComponent,
                                             View root,
                                             Object[] bindings) {
        // Slot 3 becomes switchFirst and slot 2 switchSecond, so the switch fields do not follow
        // slot order.
        super(bindingComponent, root, 0, (Switch) bindings[3], (Switch) bindings[2], (Switch) bindings[4],
                (MarqueeTextAlignLeftView) bindings[5],
                (LinearLayout) bindings[1],
                (FrameLayout) bindings[0]
        );
        // Clears the tags used for view lookup, then tags the root so the binding can be found
        // from its root view.
        this.switchFirst.setTag(null);
        this.switchSecond.setTag(null);
        this.switchThird.setTag(null);
        this.contentLayout.setTag(null);
        this.frameLayout.setTag(null);
        setRootTag(root);
        // listeners
        thirdListener = new CheckedChangeListener(this, 3);
        firstListener = new CheckedChangeListener(this, 1);
        secondListener = new CheckedChangeListener(this, 2);
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId,
                                    Object object,
                                    int fieldId) {
        // No observable fields are tracked, so field changes never trigger a rebind from here.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // 2 is the callback variable's BR id, the one setCallback notifies.
        if (variableId == 2) {
            setCallback((AdvancedSettingViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setCallback(AdvancedSettingViewModel Callback) {
        this.callback = Callback;
        synchronized (this) {
            // Bit 0x1 records the change, but executeBindings only acts on 0x2. The rebind
            // therefore leaves the listeners as they are, and they read the field when a switch is
            // toggled.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Overwrites rather than ORs, so a pending 0x1 is dropped. Bit 0x2 re-attaches every
            // listener anyway.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onItemChecked(int sourceId, CompoundButton checkbox, boolean isChecked) {
        // callback != null
        boolean callbackJavaLangObjectNull = false;
        // Reads the field once, so the null check and the call use the same reference even if
        // setCallback runs in between.
        AdvancedSettingViewModel Callback = callback;
        // All three ids take the same path, so which switch fired reaches the view model only
        // through checkbox. An unknown id does nothing, and a null callback ignores the toggle.
        switch (sourceId) {
            case 1: {
                callbackJavaLangObjectNull = (Callback) != (null);
                if (callbackJavaLangObjectNull) {
                    Callback.onCheckedChanged(checkbox, isChecked);
                }
                break;
            }
            case 2: {
                callbackJavaLangObjectNull = (Callback) != (null);
                if (callbackJavaLangObjectNull) {
                    Callback.onCheckedChanged(checkbox, isChecked);
                }
                break;
            }
            case 3: {
                callbackJavaLangObjectNull = (Callback) != (null);
                if (callbackJavaLangObjectNull) {
                    Callback.onCheckedChanged(checkbox, isChecked);
                }
                break;
            }
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Copies and clears under the lock, so a flag set during this pass schedules another
            // pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & 0x2L) != 0) {
            // switchFirst gets the id-2 listener and switchSecond the id-1 one. Since
            // onItemChecked treats every id alike, this has no visible effect. The null argument
            // means no inverse-binding listener for the checked state.
            CompoundButtonBindingAdapter.setListeners(this.switchFirst, secondListener, null);
            CompoundButtonBindingAdapter.setListeners(this.switchSecond, firstListener, null);
            CompoundButtonBindingAdapter.setListeners(this.switchThird, thirdListener, null);
        }
    }
}

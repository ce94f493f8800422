/*
 * Resolves data bindings for one layout, fragment_system_advanced_setting, and lists two other
 * mappers as dependencies. LAYOUT_IDS turns a layout resource id into this mapper's own index.
 * Both getDataBinder overloads check that index before they look at the root view's tag.
 */
package com.zendavel.afotalk;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.library.baseAdapters.DataBinderMapperImpl;

import com.zendavel.afotalk.databinding.SystemAdvancedSettingBindingImpl;
import com.zendavel.videocall.VideoCallDataBinderMapper;

import java.util.ArrayList;
import java.util.List;

public class FragmentDataBinderMapper extends DataBinderMapper {
    /**
     * Index 1 is the only entry. Index 0 stays unused because SparseIntArray.get returns 0 for a
     * key that was never put.
     */
    private static final SparseIntArray LAYOUT_IDS = new SparseIntArray(1);

    static {
        LAYOUT_IDS.put(R.layout.fragment_system_advanced_setting, 1);
    }

    @Override // androidx.databinding.DataBinderMapper
    public List<DataBinderMapper> collectDependencies() {
        ArrayList arrayList = new ArrayList(2);
        arrayList.add(new DataBinderMapperImpl());
        arrayList.add(new VideoCallDataBinderMapper());
        return arrayList;
    }

    @Override // androidx.databinding.DataBinderMapper
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int i) {
        int layoutIndex = LAYOUT_IDS.get(i);
        // A layout this mapper does not hold reads as 0 here, so it gets null instead of an
        // exception.
        if (layoutIndex <= 0) {
            return null;
        }
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        } else if (layoutIndex != 1) {
            return null;
        } else {
            // The root tag must match the layout name and variant exactly. A tagged view with any
            // other tag is rejected with an exception, not ignored.
            if ("layout/fragment_system_advanced_setting_0".equals(tag)) {
                return new SystemAdvancedSettingBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_system_advanced_setting is invalid. Received: " + tag);
        }
    }

    @Override // androidx.databinding.DataBinderMapper
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] viewArr, int i) {
        // This mapper holds no multi-root layout. It returns null for a null or empty array, for
        // an unknown layout, or for a tagged first view. It throws only when the layout is its own
        // and the first view has no tag.
        if (viewArr == null || viewArr.length == 0 || LAYOUT_IDS.get(i) <= 0 || viewArr[0].getTag() != null) {
            return null;
        }
        throw new RuntimeException("view must have a tag");
    }

    @Override // androidx.databinding.DataBinderMapper
    public int getLayoutId(String tag) {
        // The root tag names the one layout of this mapper; any other tag is not ours.
        return "layout/fragment_system_advanced_setting_0".equals(tag) ? R.layout.fragment_system_advanced_setting : 0;
    }

    @Override // androidx.databinding.DataBinderMapper
    public String convertBrIdToString(int id) {
        // The binding's variable is notified as BR id 2 (see SystemAdvancedSettingBindingImpl.setCallback).
        return id == 0 ? "_all" : id == 2 ? "callback" : null;
    }
}

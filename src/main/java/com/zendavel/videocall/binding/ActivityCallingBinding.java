/*
 * Binds the calling activity's layout, whose only looked-up view is the fragment container that
 * hosts navigation. The constructor maps the layout once and keeps that container. There are no
 * variables and no observable fields, so setVariable always declines, hasPendingBindings always
 * reports false and executeBindings does nothing.
 */
package com.zendavel.videocall.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.databinding.ViewDataBinding;

import com.zendavel.videocall.ViewIdConstants;

/**
 * Binding for 'R.layout.activity_calling': the host of the call screens' navigation graph. It has
 * no expressions.
 */
public class ActivityCallingBinding extends ViewDataBinding {
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Maps the container's id to slot 1 of the array that mapBindings fills, which is the slot
        // the constructor casts.
        sViewsWithIds.put(ViewIdConstants.activity_calling_navigation_host, 1);
    }

    @NonNull
    public final FragmentContainerView activityCallingNavigationHost;

    public ActivityCallingBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Two slots: slot 0 holds the root view and slot 1 the container.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, null, sViewsWithIds));
    }

    private ActivityCallingBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero, because no observable fields are watched.
        super(bindingComponent, root, 0);
        this.activityCallingNavigationHost = (FragmentContainerView) bindings[1];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}

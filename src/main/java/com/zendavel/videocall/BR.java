package com.zendavel.videocall;

/**
 * The bindable property ids of the call module's layouts: 0 is every property.
 */
public class BR {
    public static final int _all = 0;
    public static final int contact = 1;
    public static final int viewModel = 2;
}

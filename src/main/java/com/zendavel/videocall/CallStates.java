package com.zendavel.videocall;

/**
 * The binding property ids under the names some bindings use: the BR ids in their order.
 */
public class CallStates {
    public static final int STATE_ZERO = BR._all;
    public static final int STATE_ONE = BR.contact;
    public static final int STATE_TWO = BR.viewModel;
}

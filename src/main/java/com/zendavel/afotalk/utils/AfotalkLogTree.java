package com.zendavel.afotalk.utils;

public class AfotalkLogTree extends j.a.a.b_2 {

    @Override
    protected void m(int priority, String tag, String message, Throwable t) {
        // Prefixes every tag with "[afotalk]" so this app's lines can be filtered.
        super.m(priority, "[afotalk]" + tag, message, t);
    }

}

/*
 * Drives a device LED manager that is reached only through reflection. Each public method names a
 * LedManager method and passes its int arguments to invokeLedMethod. That method looks up
 * android.app.LedManager, fetches the "ledmanager" system service, and invokes the matching method
 * on it. Any failure is logged and swallowed, so callers get no success or error signal.
 */
package com.zendavel.videocall.device;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Calls the system LedManager through reflection.
 */

public class LedController {

    private static final String TAG = "LedManagerReflection";
    private static final String SHOW_MARQUEE_METHOD = "marquee";
    private static final String SHOW_CIRCLE_METHOD = "circle";
    private static final String CANCEL_LED_METHOD = "cancel";
    private static final String CLEAR_LED_METHOD = "clear";

    private Context context;

    public LedController(Context context) {
        this.context = context;
    }

    /**
     * Returns null if the service lookup throws; the same null then becomes the invoke target in
     * invokeLedMethod.
     */
    private Object getLedManager() {
        Object ledManager = null;
        try {
            ledManager = (Object) context.getSystemService("ledmanager");
        } catch(Exception e) {
            Log.e(TAG, "getLedManager(), got exception, e=" + e);
        }
        return ledManager;
    }

    // Invokes the first LedManager method with this name and parameter count
    private void invokeLedMethod(String methodStr, Object... param) {
        Method[] methods = null;
        try {
            // The class and the service are looked up again on every call; nothing is cached
            // between calls.
            Class<?> c = Class.forName("android.app.LedManager");
            methods = c.getMethods();
            for(int i = 0; i < methods.length; i++) {
                if(methodStr.equals(methods[i].getName())) {
                    Class<?>[] types = methods[i].getParameterTypes();
                    // Parameter types are not compared, so among overloads with the same arity the
                    // first one returned by getMethods wins.
                    if(param.length != types.length) {
                        continue;
                    }
                    // The int arguments arrive boxed as Integer in the varargs array, and
                    // reflection unboxes them for int parameters.
                    methods[i].invoke(getLedManager(), param);
                    break;
                }
            }
        } catch(Exception e) {
            // Catches a missing class, a null service and errors thrown inside the LED method
            // alike, and reports each only to the log.
            Log.e(TAG, methodStr + ", got exception, e=" + e);
        }
    }

    public void cancel() {
        invokeLedMethod(CANCEL_LED_METHOD);
    }

    public void showCircle(int ledColor) {
        invokeLedMethod(SHOW_CIRCLE_METHOD, ledColor);
    }

    public void clear() {
        invokeLedMethod(CLEAR_LED_METHOD);
    }

    public void marquee(int color) {
        final int SPEED_LEVEL = 100;
        final int START = 0;
        final int LENGTH = 4;

        // The order matches the four-argument overload, length before start: color, 100, 4, 0.
        marquee(color, SPEED_LEVEL, LENGTH, START);
    }

    public void marquee(int ledColor, int speedLevel, int length, int start) {
        invokeLedMethod(SHOW_MARQUEE_METHOD, ledColor, speedLevel, length, start);
    }

}

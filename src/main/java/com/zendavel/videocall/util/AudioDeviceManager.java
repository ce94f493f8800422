package com.zendavel.videocall.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Switches a call's audio between speaker phone and earpiece, and tells when the phone is held to
 * the ear (the proximity sensor).
 */
public class AudioDeviceManager {
    public interface ProximityListener {
        void onProximityChanged(boolean isNear);
    }

    @SuppressLint("StaticFieldLeak")
    private static AudioDeviceManager instance;

    private final Context context;
    private final SensorManager sensorManager;
    private ProximityListener listener;
    private boolean nearEar;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Near is any reading below the sensor's range.
            boolean near = event.values[0] < event.sensor.getMaximumRange();
            if (near != nearEar) {
                nearEar = near;
                if (listener != null) {
                    listener.onProximityChanged(near);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private AudioDeviceManager(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static synchronized AudioDeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioDeviceManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Listens to the proximity sensor for this listener; null stops listening.
     */
    public void setProximityListener(ProximityListener listener) {
        this.listener = listener;
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensor == null) {
            return;
        }
        sensorManager.unregisterListener(sensorListener);
        if (listener != null) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public boolean isNearEar() {
        return nearEar;
    }

    /**
     * From the speaker phone to the earpiece, or back.
     */
    public void switchAudioDevice() {
        AppRTCAudioManager audio = AppRTCAudioManager.getInstance(context);
        audio.setSpeakerphoneOn(audio.getSelectedAudioDevice() != AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
    }
}

/*
 * Routes a call's audio through one shared instance built from the application context. start
 * saves the phone's audio mode and switches to in-communication mode. Each call of start,
 * setSpeakerphoneOn, setCallActive or setAudioDeviceListener recomputes the route in
 * updateAudioDevice. That method lists the usable devices, picks one, starts or stops Bluetooth
 * SCO, sets the speakerphone flag and reports to the listener. stop ends SCO, restores the saved
 * mode and drops the listener.
 */
package com.zendavel.videocall.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Routes a call's audio: to a wired headset or Bluetooth headset when one is connected, else to
 * the speaker phone or, while the call is only audio, to the earpiece.
 */
public class AppRTCAudioManager {
    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

    public interface AudioDeviceListener {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    @SuppressLint("StaticFieldLeak")
    private static AppRTCAudioManager instance;

    private final Context context;
    private final AudioManager audioManager;
    private AudioDeviceListener listener;
    private AudioDevice selectedAudioDevice = AudioDevice.NONE;
    /**
     * This is a preference, not the route. It decides between speaker and earpiece only when no
     * Bluetooth or wired headset is chosen.
     */
    private boolean speakerphoneOn = true;
    private boolean running;
    /**
     * This is the mode found at the first start, and stop puts it back.
     */
    private int savedMode = AudioManager.MODE_NORMAL;
    /**
     * SCO is turned off only if this object turned it on.
     */
    private boolean bluetoothScoStarted;

    private AppRTCAudioManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized AppRTCAudioManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppRTCAudioManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Takes the audio for a call; the speaker phone is the default route.
     */
    public void start(boolean speakerphoneDefault) {
        // Without this guard, a second start would save MODE_IN_COMMUNICATION as savedMode, and
        // stop would then restore that instead of the original mode.
        if (!running) {
            savedMode = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            running = true;
        }
        setSpeakerphoneOn(speakerphoneDefault);
    }

    public void stop() {
        if (running) {
            if (bluetoothScoStarted) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                bluetoothScoStarted = false;
            }
            audioManager.setMode(savedMode);
            running = false;
        }
        // The listener is cleared even when start was never called.
        listener = null;
    }

    /**
     * An active video call goes to the speaker phone; otherwise the audio may go to the earpiece.
     */
    public void setCallActive(boolean active) {
        // Passing false on a phone with telephony turns the speakerphone off, so the earpiece is
        // chosen unless a headset or Bluetooth is present. Without telephony the speaker stays on.
        setSpeakerphoneOn(active || !isEarpieceAvailable());
    }

    public void setSpeakerphoneOn(boolean on) {
        speakerphoneOn = on;
        updateAudioDevice();
    }

    public void setAudioDeviceListener(AudioDeviceListener listener) {
        this.listener = listener;
        // A new listener hears the current route at once.
        updateAudioDevice();
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }

    public boolean hasWiredHeadset() {
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                return true;
            }
        }
        return false;
    }

    public boolean isBluetoothAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // A SecurityException from the adapter is caught and counts as no Bluetooth headset.
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            return false;
        }
    }

    public boolean isEarpieceAvailable() {
        // The earpiece is assumed from the telephony feature and is not detected as a device.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    private void updateAudioDevice() {
        Set<AudioDevice> available = new LinkedHashSet<>();
        available.add(AudioDevice.SPEAKER_PHONE);
        // A wired headset and the earpiece never both appear in the set.
        if (hasWiredHeadset()) {
            available.add(AudioDevice.WIRED_HEADSET);
        } else if (isEarpieceAvailable()) {
            available.add(AudioDevice.EARPIECE);
        }
        if (isBluetoothAvailable()) {
            available.add(AudioDevice.BLUETOOTH);
        }
        AudioDevice selected;
        // Bluetooth wins, then the wired headset, and the speakerphone preference decides only
        // after them. With a wired headset and speakerphoneOn true, the wired headset is still
        // chosen.
        if (available.contains(AudioDevice.BLUETOOTH)) {
            selected = AudioDevice.BLUETOOTH;
        } else if (available.contains(AudioDevice.WIRED_HEADSET)) {
            selected = AudioDevice.WIRED_HEADSET;
        } else if (speakerphoneOn || !available.contains(AudioDevice.EARPIECE)) {
            selected = AudioDevice.SPEAKER_PHONE;
        } else {
            selected = AudioDevice.EARPIECE;
        }
        // SCO is used only while running. If Bluetooth is chosen before start, SCO begins when
        // start recomputes the route.
        boolean useSco = selected == AudioDevice.BLUETOOTH && running;
        if (useSco && !bluetoothScoStarted) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            bluetoothScoStarted = true;
        } else if (!useSco && bluetoothScoStarted) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            bluetoothScoStarted = false;
        }
        // The speakerphone is switched off for every route except SPEAKER_PHONE.
        audioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        selectedAudioDevice = selected;
        if (listener != null) {
            // The listener is called on every update, even when the device has not changed, and it
            // gets a read-only set.
            listener.onAudioDeviceChanged(selected, Collections.unmodifiableSet(available));
        }
    }
}

/*
 * Turns each received broadcast into an FcmMessageData and publishes it on a SingleLiveEvent,
 * which observers read through getEvents. The intent action becomes the event name, and six string
 * extras fill the device and message fields. A null intent yields an object with every field null.
 */
package com.zendavel.afotalk.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;

import com.zendavel.afotalk.SingleLiveEvent;

public final class FcmBroadcastReceiver extends BroadcastReceiver {

    private final SingleLiveEvent<FcmMessageData> events = new SingleLiveEvent<>();

    public final LiveData<FcmMessageData> getEvents() {
        return events;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        FcmMessageData data = new FcmMessageData();
        data.setEvent(intent != null ? intent.getAction() : null);
        data.setDeviceId(intent != null ? intent.getStringExtra("device_id") : null);
        data.setDeviceCode(intent != null ? intent.getStringExtra("device_code") : null);
        data.setDisplayName(intent != null ? intent.getStringExtra("display_name") : null);
        data.setTargetDeviceId(intent != null ? intent.getStringExtra("target_device_id") : null);
        data.setTargetDisplayName(intent != null ? intent.getStringExtra("target_display_name") : null);
        data.setMessageId(intent != null ? intent.getStringExtra("message_id") : null);
        // LiveData.setValue requires the main thread, where onReceive normally runs.
        events.setValue(data);
    }
}

/*
 * Callback for data-channel messages, given the channel label and the raw buffer.
 */
package com.zendavel.rtc.room;

import org.webrtc.DataChannel;

interface DataChannelListener {
    void onMessage(String label, DataChannel.Buffer buffer);
}

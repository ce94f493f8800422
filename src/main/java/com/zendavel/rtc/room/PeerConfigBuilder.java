package com.zendavel.rtc.room;

import android.content.Context;

/**
 * Builds the settings of a room's peer connections from its connect parameters.
 */
class PeerConfigBuilder {
    PeerConfigBuilder(Context context) {
    }

    /**
     * The start audio bitrate is the cap put on audio senders; 0 leaves a kind uncapped.
     */
    PeerCallbacks.PeerEvents build(ConnectParameters connectParameters) {
        return new PeerCallbacks.PeerEvents(connectParameters.getMaxVideoBitrate(), connectParameters.getStartAudioBitrate());
    }
}

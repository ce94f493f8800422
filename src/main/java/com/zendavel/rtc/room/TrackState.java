/*
 * Lets a track report whether it is currently enabled.
 */
package com.zendavel.rtc.room;

interface TrackState {
    boolean isEnabled();
}

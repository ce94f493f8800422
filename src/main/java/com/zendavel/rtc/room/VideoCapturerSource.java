/*
 * Marker interface that adds nothing beyond WebRTC's VideoCapturer.
 */
package com.zendavel.rtc.room;

import org.webrtc.VideoCapturer;

public interface VideoCapturerSource extends VideoCapturer {}

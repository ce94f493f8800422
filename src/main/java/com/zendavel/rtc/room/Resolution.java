package com.zendavel.rtc.room;

/**
 * Capture resolutions for a local video track.
 */
public enum Resolution {
    QVGA(320, 240),
    VGA(640, 480),
    HD(1280, 720),
    FHD(1920, 1080);

    public final int width;
    public final int height;

    Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

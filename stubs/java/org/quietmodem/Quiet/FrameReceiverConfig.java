// Stand-in for Quiet's FrameReceiverConfig (org.quietmodem, not served): the named modem profile
// to listen with.
package org.quietmodem.Quiet;

import android.content.Context;

public class FrameReceiverConfig {
    final String profile;

    public FrameReceiverConfig(Context context, String profile) {
        this.profile = profile;
    }
}

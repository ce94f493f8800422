package app.peer.util;

import android.util.Base64;

/**
 * Base64 text for the binary values the peer service exchanges: keys, nonces and signatures.
 */
public class Codec {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}

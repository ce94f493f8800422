// Stand-in for the obfuscated weak-reference handler `c.b.a.a.a` (not served): a = post,
// b = postDelayed, c = removeCallbacks, d = removeCallbacksAndMessages, on the main looper.
package c.b.a.a;

import android.os.Handler;
import android.os.Looper;

public class a {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public boolean a(Runnable r) {
        return handler.post(r);
    }

    public boolean b(Runnable r, long delayMillis) {
        return handler.postDelayed(r, delayMillis);
    }

    public void c(Runnable r) {
        handler.removeCallbacks(r);
    }

    public void d(Object token) {
        handler.removeCallbacksAndMessages(token);
    }
}

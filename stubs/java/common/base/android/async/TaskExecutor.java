// Stand-in for common.base.android.async.TaskExecutor (a task library that is not published): runs
// tasks on the main looper, the members RemoteDesktopViewModel2 calls.
package common.base.android.async;

import android.os.Handler;
import android.os.Looper;

public class TaskExecutor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public boolean postDelayed(Runnable task, long delayMillis) {
        return handler.postDelayed(task, delayMillis);
    }

    public void removeCallbacks(Runnable task) {
        handler.removeCallbacks(task);
    }
}

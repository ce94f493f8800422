// Stand-in for lib.async.task.handler.TaskExecutor (a task library that is not published): runs
// tasks on the main looper, the members ImageLoadListener and RemoteDesktopViewModel2 call.
package lib.async.task.handler;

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

/*
 * Binder interface holder that declares no calls of its own; asInterface turns an IBinder into a
 * MotionManager. It returns null for null input. It returns the local object when the binder's
 * descriptor lookup finds an in-process MotionManager. Otherwise it returns a Proxy that only
 * hands back the wrapped binder.
 */
package motion.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface MotionManager extends IInterface {
    public static abstract class Stub extends Binder implements MotionManager {

        private static class Proxy implements MotionManager {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }
        }

        public static MotionManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface("com.zendavel.afobot.motionmanager.IMotionManagerInterface");
            return ((iin == null) || !(iin instanceof MotionManager))
                    ? new Proxy(obj)
                    : (MotionManager) iin;
        }
    }
}

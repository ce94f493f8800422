/*
 * Binder interface with a single stop call. asInterface returns null for null input, the
 * in-process implementation when the descriptor lookup finds one, or otherwise a Proxy. The
 * Proxy's stop writes the interface token into a pooled Parcel and sends a fixed transaction code
 * to the remote binder.
 */
package voice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface VoiceAgent extends IInterface {
    public void stop() throws RemoteException;

    public static abstract class Stub extends Binder implements VoiceAgent {

        private static class Proxy implements VoiceAgent {
            public static VoiceAgent sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zendavel.afovoiceagent.AfoVoiceAgentAidlInterface");
                    // If transact returns false and a default implementation is set, the call goes
                    // to that implementation instead. Otherwise readException rethrows any
                    // exception the remote side wrote into the reply.
                    if (this.remote.transact(4, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().stop();
                    }
                } finally {
                    // Both parcels are recycled in finally, so they return to the pool even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static VoiceAgent asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface("com.zendavel.afovoiceagent.AfoVoiceAgentAidlInterface");
            return ((iin == null) || !(iin instanceof VoiceAgent))
                    ? new Proxy(obj)
                    : (VoiceAgent) iin;
        }

        public static VoiceAgent getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}

/*
 * Defines a one-method Binder interface through which a client hands this package's service an
 * IBinder token. asInterface returns the Stub itself when the binder lives in the caller's
 * process, and otherwise wraps the binder in Proxy. Proxy packs the descriptor token and the
 * binder into a parcel and blocks on transact. On the receiving side, Stub.onTransact checks that
 * token, reads the binder back and passes it to registerProcessDeath before writing an empty
 * no-exception reply. Default is a no-op implementation whose asBinder returns null.
 */
package com.ge.androidp2p;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface WifiPeerGroupRemove extends IInterface {
    /**
     * The descriptor ties the two sides together: Proxy writes it as the token, onTransact
     * enforces it, and attachInterface and queryLocalInterface use it as the lookup key, so it
     * must stay identical in every process.
     */
    String DESCRIPTOR = "com.ge.androidp2p.WifiPeerGroupRemove";

    void registerProcessDeath(IBinder binder) throws RemoteException;

    public static abstract class Stub extends Binder implements WifiPeerGroupRemove {
        /**
         * This is the only call code, and Proxy and onTransact must use the same value for the
         * call to reach registerProcessDeath.
         */
        static final int TRANSACTION_registerProcessDeath = IBinder.FIRST_CALL_TRANSACTION;

        private static class Proxy implements WifiPeerGroupRemove {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void registerProcessDeath(IBinder binder) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come first, because Stub.onTransact calls enforceInterface on
                    // this call and rejects a parcel whose descriptor differs.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongBinder(binder);
                    // Flags 0 makes the call wait for the reply, so readException can rethrow an
                    // exception raised on the remote side.
                    this.mRemote.transact(Stub.TRANSACTION_registerProcessDeath, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally hands both parcels back even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface find this object through
            // queryLocalInterface, so callers in the same process get direct calls without
            // parcels.
            attachInterface(this, DESCRIPTOR);
        }

        public static WifiPeerGroupRemove asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iin = iBinder.queryLocalInterface(DESCRIPTOR);
            // A remote binder returns null here. The instanceof test also sends an object
            // registered under this descriptor with a different type to the Proxy path instead of
            // a failing cast.
            if (iin == null || !(iin instanceof WifiPeerGroupRemove)) {
                return new Proxy(iBinder);
            }
            return (WifiPeerGroupRemove) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only call transactions must carry the interface token. INTERFACE_TRANSACTION lies
            // outside their range, skips the check and is answered with the descriptor string.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    case TRANSACTION_registerProcessDeath:
                        registerProcessDeath(data.readStrongBinder());
                        // An empty no-exception reply makes the caller's readException return
                        // normally.
                        reply.writeNoException();
                        return true;
                    default:
                        // Unknown codes fall through to Binder's default handling.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }
    }

    class Default implements WifiPeerGroupRemove {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void registerProcessDeath(IBinder binder) throws RemoteException {
        }
    }
}

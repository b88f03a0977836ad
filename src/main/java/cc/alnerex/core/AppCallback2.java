package cc.alnerex.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cc.alnerex.core.action.ActionResult;

/**
 * Binder callback that BKService calls in the UI process: onObject carries action results (event
 * 36865), onBytes the Java-serialised events. Written by hand like LinkBkCallback.
 */
public interface AppCallback2 extends IInterface {

    String DESCRIPTOR = "cc.alnerex.core.IAppCallback";

    int TRANSACTION_onObject = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_onBytes = IBinder.FIRST_CALL_TRANSACTION + 1;

    void onObject(int type, ActionResult actionResult) throws RemoteException;

    void onBytes(int type, byte[] bytes) throws RemoteException;

    abstract class Stub extends Binder implements AppCallback2 {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AppCallback2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof AppCallback2) {
                return (AppCallback2) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onObject: {
                    data.enforceInterface(DESCRIPTOR);
                    int type = data.readInt();
                    ActionResult result = data.readInt() != 0
                            ? ActionResult.CREATOR.createFromParcel(data) : null;
                    onObject(type, result);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onBytes: {
                    data.enforceInterface(DESCRIPTOR);
                    int type = data.readInt();
                    onBytes(type, data.createByteArray());
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements AppCallback2 {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onObject(int type, ActionResult actionResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    if (actionResult != null) {
                        data.writeInt(1);
                        actionResult.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onObject, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onBytes(int type, byte[] bytes) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    data.writeByteArray(bytes);
                    remote.transact(TRANSACTION_onBytes, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

package cc.alnerex.service.link;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cc.alnerex.core.action.ActionRequest;

/**
 * Binder interface of the link session manager (MessageService) in the daemon process, used by
 * the UI to send requests to the signalling server. Written by hand like LinkBkCallback.
 */
public interface ILinkManager extends IInterface {

    String DESCRIPTOR = "cc.alnerex.service.link.ILinkManager";

    int TRANSACTION_send = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_getLinkStats = IBinder.FIRST_CALL_TRANSACTION + 1;
    int TRANSACTION_isConnected = IBinder.FIRST_CALL_TRANSACTION + 2;
    int TRANSACTION_shutdown = IBinder.FIRST_CALL_TRANSACTION + 3;
    int TRANSACTION_markSessionEnded = IBinder.FIRST_CALL_TRANSACTION + 4;

    /** Queues a request; its result comes back as event 36865 through AppCallback2.onObject. */
    void send(ActionRequest request) throws RemoteException;

    int[] getLinkStats(String key) throws RemoteException;

    boolean isConnected() throws RemoteException;

    void shutdown() throws RemoteException;

    void markSessionEnded(long time, String meetupId) throws RemoteException;

    abstract class Stub extends Binder implements ILinkManager {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILinkManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ILinkManager) {
                return (ILinkManager) iin;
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
                case TRANSACTION_send:
                    data.enforceInterface(DESCRIPTOR);
                    send(data.readInt() != 0 ? ActionRequest.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getLinkStats: {
                    data.enforceInterface(DESCRIPTOR);
                    int[] result = getLinkStats(data.readString());
                    reply.writeNoException();
                    reply.writeIntArray(result);
                    return true;
                }
                case TRANSACTION_isConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isConnected();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_shutdown:
                    data.enforceInterface(DESCRIPTOR);
                    shutdown();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_markSessionEnded:
                    data.enforceInterface(DESCRIPTOR);
                    markSessionEnded(data.readLong(), data.readString());
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ILinkManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void send(ActionRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_send, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int[] getLinkStats(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    remote.transact(TRANSACTION_getLinkStats, data, reply, 0);
                    reply.readException();
                    return reply.createIntArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isConnected, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void shutdown() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_shutdown, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void markSessionEnded(long time, String meetupId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(time);
                    data.writeString(meetupId);
                    remote.transact(TRANSACTION_markSessionEnded, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

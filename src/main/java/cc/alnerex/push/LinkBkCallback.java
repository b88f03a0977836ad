/*
 * Defines a binder interface with seven calls and both ends of its transport. A caller holding a
 * non-local IBinder wraps it with LinkBkCallbackStub.asInterface, which returns a
 * LinkBkCallbackProxy. The proxy writes the interface token and arguments into a Parcel and calls
 * transact with one of the TRANSACTION_ codes. On the implementing side,
 * LinkBkCallbackStub.onTransact checks the token, reads the arguments back in the same order,
 * calls the abstract method and writes the reply. Proxy and stub must agree on DESCRIPTOR, on
 * every code and on the order of every field, or calls are rejected or read garbage.
 */
package cc.alnerex.push;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LinkBkCallback extends IInterface {
    /** Local-side IPC implementation stub class. */
    static abstract class LinkBkCallbackStub extends Binder implements LinkBkCallback {
        /**
         * Client side: holds the remote IBinder and turns each interface call into one synchronous
         * transact; flags 0 means the caller waits for the reply rather than sending one-way.
         */
        private static class LinkBkCallbackProxy implements LinkBkCallback {
            private IBinder remote;

            LinkBkCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void setBackground(boolean background) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Booleans travel as an int, 1 or 0; the stub reads any non-zero value as
                    // true.
                    data.writeInt(background ? 1 : 0);
                    remote.transact(TRANSACTION_setBackground, data, reply, 0);
                    // readException rethrows an exception the remote side wrote; on success it
                    // consumes the no-exception marker that comes before any result.
                    reply.readException();
                } finally {
                    // Both parcels come from a pool and go back to it even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int startSession(String accId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(accId);
                    remote.transact(TRANSACTION_startSession, data, reply, 0);
                    reply.readException();
                    // The int result follows the no-exception marker, so it can only be read after
                    // readException.
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void stopSession() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_stopSession, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void dispatchEvent(int code, String body, String accid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The field order int, string, string must match the reads in the
                    // TRANSACTION_dispatchEvent case.
                    data.writeInt(code);
                    data.writeString(body);
                    data.writeString(accid);
                    remote.transact(TRANSACTION_dispatchEvent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void pushMessage(long groupId, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(groupId);
                    data.writeString(message);
                    remote.transact(TRANSACTION_pushMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String queryData(long cmdFlag, String params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(cmdFlag);
                    data.writeString(params);
                    remote.transact(TRANSACTION_queryData, data, reply, 0);
                    reply.readException();
                    // The string is read before finally recycles the reply, so the returned value
                    // no longer depends on the parcel.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendAction(long cmdFlag, String params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(cmdFlag);
                    data.writeString(params);
                    remote.transact(TRANSACTION_sendAction, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public LinkBkCallbackStub() {
            // Registers this object as the local implementation of DESCRIPTOR, which lets
            // queryLocalInterface in asInterface find it within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an cc.alnerex.push.ILinkBkCallback interface, generating a
         * proxy if needed.
         */
        public static LinkBkCallback asInterface(IBinder binder) {
            // A null binder gives a null interface rather than a proxy.
            if (binder == null) {
                return null;
            }
            // When the binder lives in this process, the implementation itself is returned and
            // calls skip parceling; otherwise a new proxy wraps the binder on each call.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof LinkBkCallback) {
                return (LinkBkCallback) iin;
            }
            return new LinkBkCallbackProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Each case undoes what the matching proxy method wrote: check the token, read the
            // arguments in order, call the implementation, then write the no-exception marker
            // followed by any result.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the system's descriptor query without a token check.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setBackground: {
                    // enforceInterface rejects a parcel whose leading token is not DESCRIPTOR by
                    // throwing SecurityException, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    boolean background = 0 != data.readInt();
                    setBackground(background);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startSession: {
                    data.enforceInterface(DESCRIPTOR);
                    String accId = data.readString();
                    int result = this.startSession(accId);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_stopSession: {
                    data.enforceInterface(DESCRIPTOR);
                    stopSession();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_dispatchEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    // Named code0 because code already holds the transaction code of this call.
                    int code0 = data.readInt();
                    String body = data.readString();
                    String accid = data.readString();
                    this.dispatchEvent(code0, body, accid);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pushMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    long groupId = data.readLong();
                    String message = data.readString();
                    this.pushMessage(groupId, message);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_queryData: {
                    data.enforceInterface(DESCRIPTOR);
                    long cmdFlag = data.readLong();
                    String params = data.readString();
                    String result = this.queryData(cmdFlag, params);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_sendAction: {
                    data.enforceInterface(DESCRIPTOR);
                    long cmdFlag = data.readLong();
                    String params = data.readString();
                    sendAction(cmdFlag, params);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here, including Binder's own system transactions, go to
            // Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Interface token written first in every call and checked by the stub; both processes must use
     * the same string.
     */
    public static final String DESCRIPTOR = "cc.alnerex.push.ILinkBkCallback";

    public int startSession(String accId) throws RemoteException;

    public void stopSession() throws RemoteException;

    public void dispatchEvent(int code, String body, String accid) throws RemoteException;

    public void pushMessage(long groupId, String message) throws RemoteException;

    public void setBackground(boolean background) throws RemoteException;

    public String queryData(long cmdFlag, String params) throws RemoteException;

    public void sendAction(long cmdFlag, String params) throws RemoteException;

    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION and only need to be unique and identical on
     * both sides: startSession +0, stopSession +1, pushMessage +2, queryData +3, sendAction +4,
     * dispatchEvent +5, setBackground +6.
     */
    public static final int TRANSACTION_dispatchEvent = (IBinder.FIRST_CALL_TRANSACTION + 5);

    public static final int TRANSACTION_pushMessage = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_queryData = (IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_sendAction = (IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_setBackground = (IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_startSession = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_stopSession = (IBinder.FIRST_CALL_TRANSACTION + 1);
}

package cc.alnerex.service.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cc.alnerex.core.AppCallback2;
import cc.alnerex.core.Session;
import cc.alnerex.service.audio.AudioManager2;
import cc.alnerex.service.link.ILinkBkInterface;
import cc.alnerex.service.link.ILinkManager;

/**
 * Binder interface of BKService (ServiceClient), used by the UI process and by LinkService. The
 * stub and the proxy are written by hand: codes, argument order and types must agree on both
 * sides.
 */
public interface BKClient extends IInterface {

    String DESCRIPTOR = "cc.alnerex.service.client.IBKClient";

    int TRANSACTION_sendText = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_removeText = IBinder.FIRST_CALL_TRANSACTION + 1;
    int TRANSACTION_recordTimestamp = IBinder.FIRST_CALL_TRANSACTION + 2;
    int TRANSACTION_setFlag = IBinder.FIRST_CALL_TRANSACTION + 3;
    int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 4;
    int TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 5;
    int TRANSACTION_rateCall = IBinder.FIRST_CALL_TRANSACTION + 6;
    int TRANSACTION_isSupported = IBinder.FIRST_CALL_TRANSACTION + 7;
    int TRANSACTION_setEnabled = IBinder.FIRST_CALL_TRANSACTION + 8;
    int TRANSACTION_getSession = IBinder.FIRST_CALL_TRANSACTION + 9;
    int TRANSACTION_getAccount = IBinder.FIRST_CALL_TRANSACTION + 10;
    int TRANSACTION_getSettings = IBinder.FIRST_CALL_TRANSACTION + 11;
    int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION + 12;
    int TRANSACTION_getCurrentTime = IBinder.FIRST_CALL_TRANSACTION + 13;
    int TRANSACTION_isActive = IBinder.FIRST_CALL_TRANSACTION + 14;
    int TRANSACTION_getIds = IBinder.FIRST_CALL_TRANSACTION + 15;

    /** Subscribes the meetup (what 1) or session (what 2) keyed by from. */
    void sendText(int type, int what, String from) throws RemoteException;

    /** Unsubscribes what sendText subscribed. */
    void removeText(int type, int what, String from) throws RemoteException;

    void recordTimestamp(int what, long ms) throws RemoteException;

    void setFlag(int type, boolean enabled) throws RemoteException;

    void registerListener(AppCallback2 cb) throws RemoteException;

    void unregisterListener(AppCallback2 cb) throws RemoteException;

    void rateCall(int type, int rating, String feedback) throws RemoteException;

    boolean isSupported(String prod) throws RemoteException;

    void setEnabled(boolean noUI) throws RemoteException;

    ILinkBkInterface getSession() throws RemoteException;

    ILinkManager getAccount() throws RemoteException;

    AudioManager2 getSettings() throws RemoteException;

    Session getStatus() throws RemoteException;

    long getCurrentTime() throws RemoteException;

    boolean isActive() throws RemoteException;

    int[] getIds() throws RemoteException;

    abstract class BKClientStub extends Binder implements BKClient {

        public BKClientStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In the same process the local object is returned; otherwise a proxy wraps the binder. */
        public static BKClient asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof BKClient) {
                return (BKClient) iin;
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
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_sendText || code > TRANSACTION_getIds) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_sendText:
                    sendText(data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_removeText:
                    removeText(data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_recordTimestamp:
                    recordTimestamp(data.readInt(), data.readLong());
                    reply.writeNoException();
                    break;
                case TRANSACTION_setFlag:
                    setFlag(data.readInt(), data.readInt() != 0);
                    reply.writeNoException();
                    break;
                case TRANSACTION_registerListener:
                    registerListener(AppCallback2.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_unregisterListener:
                    unregisterListener(AppCallback2.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_rateCall:
                    rateCall(data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_isSupported: {
                    boolean result = isSupported(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_setEnabled:
                    setEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    break;
                case TRANSACTION_getSession: {
                    ILinkBkInterface result = getSession();
                    reply.writeNoException();
                    reply.writeStrongBinder(result != null ? result.asBinder() : null);
                    break;
                }
                case TRANSACTION_getAccount: {
                    ILinkManager result = getAccount();
                    reply.writeNoException();
                    reply.writeStrongBinder(result != null ? result.asBinder() : null);
                    break;
                }
                case TRANSACTION_getSettings: {
                    AudioManager2 result = getSettings();
                    reply.writeNoException();
                    reply.writeStrongBinder(result != null ? result.asBinder() : null);
                    break;
                }
                case TRANSACTION_getStatus: {
                    Session result = getStatus();
                    reply.writeNoException();
                    // A leading 0 stands for null, 1 for a session that follows.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                }
                case TRANSACTION_getCurrentTime: {
                    long result = getCurrentTime();
                    reply.writeNoException();
                    reply.writeLong(result);
                    break;
                }
                case TRANSACTION_isActive: {
                    boolean result = isActive();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_getIds: {
                    int[] result = getIds();
                    reply.writeNoException();
                    reply.writeIntArray(result);
                    break;
                }
            }
            return true;
        }

        /** Each call is synchronous (flags 0); readException rethrows a remote failure. */
        private static class Proxy implements BKClient {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            private static Parcel args() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void callVoid(int code, Parcel data) throws RemoteException {
                call(code, data).recycle();
            }

            @Override
            public void sendText(int type, int what, String from) throws RemoteException {
                Parcel data = args();
                data.writeInt(type);
                data.writeInt(what);
                data.writeString(from);
                callVoid(TRANSACTION_sendText, data);
            }

            @Override
            public void removeText(int type, int what, String from) throws RemoteException {
                Parcel data = args();
                data.writeInt(type);
                data.writeInt(what);
                data.writeString(from);
                callVoid(TRANSACTION_removeText, data);
            }

            @Override
            public void recordTimestamp(int what, long ms) throws RemoteException {
                Parcel data = args();
                data.writeInt(what);
                data.writeLong(ms);
                callVoid(TRANSACTION_recordTimestamp, data);
            }

            @Override
            public void setFlag(int type, boolean enabled) throws RemoteException {
                Parcel data = args();
                data.writeInt(type);
                data.writeInt(enabled ? 1 : 0);
                callVoid(TRANSACTION_setFlag, data);
            }

            @Override
            public void registerListener(AppCallback2 cb) throws RemoteException {
                Parcel data = args();
                data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                callVoid(TRANSACTION_registerListener, data);
            }

            @Override
            public void unregisterListener(AppCallback2 cb) throws RemoteException {
                Parcel data = args();
                data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                callVoid(TRANSACTION_unregisterListener, data);
            }

            @Override
            public void rateCall(int type, int rating, String feedback) throws RemoteException {
                Parcel data = args();
                data.writeInt(type);
                data.writeInt(rating);
                data.writeString(feedback);
                callVoid(TRANSACTION_rateCall, data);
            }

            @Override
            public boolean isSupported(String prod) throws RemoteException {
                Parcel data = args();
                data.writeString(prod);
                Parcel reply = call(TRANSACTION_isSupported, data);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void setEnabled(boolean noUI) throws RemoteException {
                Parcel data = args();
                data.writeInt(noUI ? 1 : 0);
                callVoid(TRANSACTION_setEnabled, data);
            }

            private IBinder binder(int code) throws RemoteException {
                Parcel reply = call(code, args());
                try {
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public ILinkBkInterface getSession() throws RemoteException {
                return ILinkBkInterface.Stub.asInterface(binder(TRANSACTION_getSession));
            }

            @Override
            public ILinkManager getAccount() throws RemoteException {
                return ILinkManager.Stub.asInterface(binder(TRANSACTION_getAccount));
            }

            @Override
            public AudioManager2 getSettings() throws RemoteException {
                return AudioManager2.AudioManagerStub.asInterface(binder(TRANSACTION_getSettings));
            }

            @Override
            public Session getStatus() throws RemoteException {
                Parcel reply = call(TRANSACTION_getStatus, args());
                try {
                    return reply.readInt() != 0 ? Session.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public long getCurrentTime() throws RemoteException {
                Parcel reply = call(TRANSACTION_getCurrentTime, args());
                try {
                    return reply.readLong();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean isActive() throws RemoteException {
                Parcel reply = call(TRANSACTION_isActive, args());
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int[] getIds() throws RemoteException {
                Parcel reply = call(TRANSACTION_getIds, args());
                try {
                    return reply.createIntArray();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}

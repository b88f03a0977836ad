package cc.alnerex.service.link;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cc.alnerex.push.LinkBkCallback;

/**
 * Binder interface that BKService hands to LinkService (BKClient.getSession): LinkService
 * registers its LinkBkCallback here and relays what the signalling connection receives. Written by
 * hand like LinkBkCallback.
 */
public interface ILinkBkInterface extends IInterface {

    String DESCRIPTOR = "cc.alnerex.service.link.ILinkBkInterface";

    int TRANSACTION_setState = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_registerReceiver = IBinder.FIRST_CALL_TRANSACTION + 1;
    int TRANSACTION_unregisterReceiver = IBinder.FIRST_CALL_TRANSACTION + 2;
    int TRANSACTION_addAlias = IBinder.FIRST_CALL_TRANSACTION + 3;
    int TRANSACTION_bindAlias = IBinder.FIRST_CALL_TRANSACTION + 4;
    int TRANSACTION_deliverMessage = IBinder.FIRST_CALL_TRANSACTION + 5;
    int TRANSACTION_deliverRequest = IBinder.FIRST_CALL_TRANSACTION + 6;
    int TRANSACTION_setEnabled = IBinder.FIRST_CALL_TRANSACTION + 7;
    int TRANSACTION_setLevel = IBinder.FIRST_CALL_TRANSACTION + 8;

    /** The connection state, a ConnectionState code. */
    void setState(int state) throws RemoteException;

    void registerReceiver(LinkBkCallback receiver) throws RemoteException;

    void unregisterReceiver(LinkBkCallback receiver) throws RemoteException;

    /** The id the link logged in under. */
    void addAlias(String uri) throws RemoteException;

    /** A response (JSON) to the request whose packet id is uri. */
    void bindAlias(String uri, String nick) throws RemoteException;

    /** A chat message packet (JSON). */
    void deliverMessage(String uri) throws RemoteException;

    /** A notice packet (JSON). */
    void deliverRequest(String uri) throws RemoteException;

    void setEnabled(boolean enabled, int registrarId) throws RemoteException;

    void setLevel(int level) throws RemoteException;

    abstract class Stub extends Binder implements ILinkBkInterface {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILinkBkInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ILinkBkInterface) {
                return (ILinkBkInterface) iin;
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
            if (code < TRANSACTION_setState || code > TRANSACTION_setLevel) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_setState:
                    setState(data.readInt());
                    break;
                case TRANSACTION_registerReceiver:
                    registerReceiver(LinkBkCallback.LinkBkCallbackStub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterReceiver:
                    unregisterReceiver(LinkBkCallback.LinkBkCallbackStub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_addAlias:
                    addAlias(data.readString());
                    break;
                case TRANSACTION_bindAlias:
                    bindAlias(data.readString(), data.readString());
                    break;
                case TRANSACTION_deliverMessage:
                    deliverMessage(data.readString());
                    break;
                case TRANSACTION_deliverRequest:
                    deliverRequest(data.readString());
                    break;
                case TRANSACTION_setEnabled:
                    setEnabled(data.readInt() != 0, data.readInt());
                    break;
                case TRANSACTION_setLevel:
                    setLevel(data.readInt());
                    break;
            }
            reply.writeNoException();
            return true;
        }

        /** Every call writes the token, then the arguments in the order onTransact reads them. */
        private static class Proxy implements ILinkBkInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private static Parcel args() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setState(int state) throws RemoteException {
                Parcel data = args();
                data.writeInt(state);
                call(TRANSACTION_setState, data);
            }

            @Override
            public void registerReceiver(LinkBkCallback receiver) throws RemoteException {
                Parcel data = args();
                data.writeStrongBinder(receiver != null ? receiver.asBinder() : null);
                call(TRANSACTION_registerReceiver, data);
            }

            @Override
            public void unregisterReceiver(LinkBkCallback receiver) throws RemoteException {
                Parcel data = args();
                data.writeStrongBinder(receiver != null ? receiver.asBinder() : null);
                call(TRANSACTION_unregisterReceiver, data);
            }

            @Override
            public void addAlias(String uri) throws RemoteException {
                Parcel data = args();
                data.writeString(uri);
                call(TRANSACTION_addAlias, data);
            }

            @Override
            public void bindAlias(String uri, String nick) throws RemoteException {
                Parcel data = args();
                data.writeString(uri);
                data.writeString(nick);
                call(TRANSACTION_bindAlias, data);
            }

            @Override
            public void deliverMessage(String uri) throws RemoteException {
                Parcel data = args();
                data.writeString(uri);
                call(TRANSACTION_deliverMessage, data);
            }

            @Override
            public void deliverRequest(String uri) throws RemoteException {
                Parcel data = args();
                data.writeString(uri);
                call(TRANSACTION_deliverRequest, data);
            }

            @Override
            public void setEnabled(boolean enabled, int registrarId) throws RemoteException {
                Parcel data = args();
                data.writeInt(enabled ? 1 : 0);
                data.writeInt(registrarId);
                call(TRANSACTION_setEnabled, data);
            }

            @Override
            public void setLevel(int level) throws RemoteException {
                Parcel data = args();
                data.writeInt(level);
                call(TRANSACTION_setLevel, data);
            }
        }
    }
}

/*
 * Defines a Binder IPC contract for an audio service. It has three parts: the call interface, an
 * abstract stub that turns incoming transactions back into method calls on a local implementation,
 * and a proxy that turns method calls into Parcels sent to a remote binder. asInterface chooses
 * between the two sides: a caller in the same process gets the implementation object itself, and
 * any other caller gets a proxy. Stub and proxy must agree on the descriptor, on each transaction
 * code and on the order and encoding of every argument. Booleans travel as ints of 1 or 0, and
 * every proxy call blocks until the reply arrives.
 */
package cc.alnerex.service.audio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method can throw RemoteException, because on the proxy side each call crosses a process
 * boundary through Binder.transact.
 */
public interface AudioManager2 extends IInterface {

    int getVolume() throws RemoteException;

    String getParameter() throws RemoteException;

    void setParameter(String parameter) throws RemoteException;

    void mix(int count) throws RemoteException;

    void join(String token, String session) throws RemoteException;

    void setProfileInt(String key, int val) throws RemoteException;

    void setProfileFlag(String key, boolean val) throws RemoteException;

    void setSpeakerDevice(String device) throws RemoteException;

    void startEngine() throws RemoteException;

    void stopEngine() throws RemoteException;

    void muteSource(boolean enabled, boolean silent) throws RemoteException;

    void resumeHeldCall(String sessionId) throws RemoteException;

    void setProfileString(String key, String val) throws RemoteException;

    /**
     * Concrete services subclass this and implement the interface methods; Binder delivers each
     * incoming call to onTransact, which decodes it and invokes them on this object.
     */
    public static abstract class AudioManagerStub extends Binder implements AudioManager2 {

        /**
         * Written first into every request by the proxy and checked by enforceInterface before any
         * argument is read; it is also the key under which attachInterface registers the local
         * object, so asInterface can find it.
         */
        private static final String DESCRIPTOR        = "cc.alnerex.service.audio.IAudioManager";
        /**
         * Each code must be unique and identical on both sides; codes start at 1, the first value
         * Binder allows for user calls. Their numeric order does not follow the declaration order
         * of the interface methods, so always use the named constants.
         */
        private static final int TRANSACT_MIX         = 1;
        private static final int TRANSACT_GET_VOLUME  = 2;
        private static final int TRANSACT_SET_PARAM   = 3;
        private static final int TRANSACT_JOIN        = 4;
        private static final int TRANSACT_SET_PROFILE_INT  = 5;
        private static final int TRANSACT_SET_PROFILE_FLAG = 6;
        private static final int TRANSACT_START_ENGINE= 7;
        private static final int TRANSACT_STOP_ENGINE = 8;
        private static final int TRANSACT_SET_SPEAKER_DEVICE = 9;
        private static final int TRANSACT_MUTE_SOURCE = 10;
        private static final int TRANSACT_GET_PARAM   = 11;
        private static final int TRANSACT_RESUME_HELD_CALL  = 12;
        private static final int TRANSACT_SET_PROFILE_STRING = 13;

        public AudioManagerStub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it, letting asInterface skip marshalling entirely.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local implementation when the binder lives in this
         * process, and otherwise a new proxy that wraps the binder; a fresh proxy is created on
         * each call.
         */
        public static AudioManager2 asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            IInterface iin = b.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof AudioManager2) {
                return ((AudioManager2) iin);
            }
            return new AudioManagerProxy(b);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /*
         * (non-Javadoc)
         * @see android.os.Binder#onTransact(int, android.os.Parcel, android.os.Parcel, int)
         */
        @Override
        public boolean onTransact(int code,
                Parcel data, Parcel reply, int flags) throws RemoteException {

            // Each known case checks the token, reads the arguments in the exact order the proxy
            // wrote them, calls the implementation, then writes the reply.
            switch (code) {
            // Answers descriptor queries without enforceInterface, because this system code
            // carries no interface token.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACT_MIX:
                // The token sits at the start of the request, so it must be consumed before
                // readInt, or the argument would be read from the wrong position; a mismatched
                // token makes enforceInterface throw SecurityException.
                data.enforceInterface(DESCRIPTOR);
                mix(data.readInt());
                // The exception header has to be written first so that the proxy's readException
                // consumes it before reading any return value.
                reply.writeNoException();
                return true;
            case TRANSACT_GET_VOLUME:
                data.enforceInterface(DESCRIPTOR);
                int vol = getVolume();
                reply.writeNoException();
                // The result follows the exception header, matching the proxy's
                // readException-then-readInt sequence.
                reply.writeInt(vol);
                return true;
            case TRANSACT_SET_PARAM:
                data.enforceInterface(DESCRIPTOR);
                setParameter(data.readString());
                reply.writeNoException();
                return true;
            case TRANSACT_JOIN:
                data.enforceInterface(DESCRIPTOR);
                // Java evaluates arguments left to right, so the first readString yields token and
                // the second yields session, the same order the proxy writes them.
                join(data.readString(), data.readString());
                reply.writeNoException();
                return true;
            case TRANSACT_SET_PROFILE_INT:
                data.enforceInterface(DESCRIPTOR);
                setProfileInt(data.readString(), data.readInt());
                reply.writeNoException();
                return true;
            case TRANSACT_SET_PROFILE_FLAG:
                data.enforceInterface(DESCRIPTOR);
                // Any nonzero int becomes true; the proxy only ever sends 1 or 0.
                setProfileFlag(data.readString(), data.readInt() == 0 ? false : true);
                reply.writeNoException();
                return true;
            case TRANSACT_START_ENGINE:
                data.enforceInterface(DESCRIPTOR);
                startEngine();
                reply.writeNoException();
                return true;
            case TRANSACT_STOP_ENGINE:
                data.enforceInterface(DESCRIPTOR);
                stopEngine();
                reply.writeNoException();
                return true;
            case TRANSACT_SET_SPEAKER_DEVICE:
                data.enforceInterface(DESCRIPTOR);
                setSpeakerDevice(data.readString());
                reply.writeNoException();
                return true;
            case TRANSACT_MUTE_SOURCE:
                data.enforceInterface(DESCRIPTOR);
                // The first int read is enabled and the second is silent; swapping the proxy's
                // writes would silently swap the two flags.
                muteSource(data.readInt() == 0 ? false : true, data.readInt() == 0 ? false : true);
                reply.writeNoException();
                return true;
            case TRANSACT_GET_PARAM:
                data.enforceInterface(DESCRIPTOR);
                String param = getParameter();
                reply.writeNoException();
                // The string may be null if the implementation returned null, because writeString
                // and readString carry null across.
                reply.writeString(param);
                return true;
            case TRANSACT_RESUME_HELD_CALL:
                data.enforceInterface(DESCRIPTOR);
                resumeHeldCall(data.readString());
                reply.writeNoException();
                return true;
            case TRANSACT_SET_PROFILE_STRING:
                data.enforceInterface(DESCRIPTOR);
                setProfileString(data.readString(), data.readString());
                reply.writeNoException();
                return true;
            default:
                // Unknown codes are passed to Binder's default handler, which deals with the
                // system transaction codes and returns false for anything else.
                return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side marshaller: each method obtains two Parcels, writes the token and then the
         * arguments, sends a blocking transaction, rethrows any remote error and recycles both
         * Parcels.
         */
        private static class AudioManagerProxy implements AudioManager2 {

            /**
             * Binder of the remote service, usually one living in another process; every call goes
             * through it.
             */
            private IBinder remote;

            AudioManagerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder rather than this proxy, so the caller can pass
                // the real service binder on to others.
                return remote;
            }

            @Override
            public void mix(int count) throws RemoteException {
                // Parcels come from a shared pool, and the finally block returns them even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(count);

                    // A flags value of 0 makes this a synchronous call that waits for the stub's
                    // reply, as opposed to FLAG_ONEWAY.
                    remote.transact(TRANSACT_MIX, data, reply, 0);
                    // If the stub wrote an exception header instead of writeNoException, this call
                    // throws it here in the caller's thread.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getVolume() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACT_GET_VOLUME, data, reply, 0);
                    reply.readException();
                    // The return value is read before finally recycles the reply, so it is already
                    // held when the Parcel goes back to the pool.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setParameter(String param) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null param is carried as a null string and reaches setParameter as null.
                    data.writeString(param);
                    remote.transact(TRANSACT_SET_PARAM, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void join(String token, String session) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(token);
                    // The write order here must match the stub's read order: token first, then
                    // session.
                    data.writeString(session);
                    remote.transact(TRANSACT_JOIN, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setProfileInt(String key, int val) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeInt(val);
                    remote.transact(TRANSACT_SET_PROFILE_INT, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setProfileFlag(String key, boolean val) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    // Encodes the boolean as 1 or 0; the stub treats any nonzero value as true.
                    data.writeInt(val ? 1 : 0);
                    remote.transact(TRANSACT_SET_PROFILE_FLAG, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startEngine() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACT_START_ENGINE, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopEngine() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACT_STOP_ENGINE, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setSpeakerDevice(String device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(device);
                    remote.transact(TRANSACT_SET_SPEAKER_DEVICE, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void muteSource(boolean enabled, boolean silent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Order matters: enabled is written first and silent second, mirroring the
                    // stub's two readInt calls.
                    data.writeInt(enabled ? 1 : 0);
                    data.writeInt(silent ? 1 : 0);
                    remote.transact(TRANSACT_MUTE_SOURCE, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getParameter() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACT_GET_PARAM, data, reply, 0);
                    reply.readException();
                    // Reading after readException ensures a remote failure surfaces as an
                    // exception rather than as a bogus string.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void resumeHeldCall(String sessionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The session id is the only payload, read back with a single readString in
                    // the stub.
                    data.writeString(sessionId);
                    remote.transact(TRANSACT_RESUME_HELD_CALL, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setProfileString(String key, String val) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    // Key precedes value, matching the stub's setProfileString(data.readString(),
                    // data.readString()).
                    data.writeString(val);
                    remote.transact(TRANSACT_SET_PROFILE_STRING, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }

    }
}

/*
 * Defines the callbacks a remote service delivers over Binder IPC: start success or failure, stop,
 * notices, forced logout, domain and IP list updates, token update and expiry, tunnel IP changes
 * and state changes. CallbackStub.asInterface turns an IBinder into a RemoteCallback, returning
 * the in-process object when one is found under the descriptor, or wrapping the binder in
 * CallbackProxy. Each proxy method marshals its argument into a Parcel headed by the same
 * descriptor token, sends it with a fixed code from 1 to 11 in declaration order, and waits for
 * the reply. Whatever receives these transactions has to decode the same codes, token and argument
 * layout.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface RemoteCallback extends IInterface {

    /**
     * Each method below maps to one transaction code, assigned in declaration order, as the proxy
     * methods show.
     */
    void onStartSuccess(String virtualAddress) throws RemoteException;

    void onStartFail(int errorCode) throws RemoteException;

    void onStop() throws RemoteException;

    void onNotify(String message) throws RemoteException;

    void onForceLogout(int restCount) throws RemoteException;

    void onDomainListUpdate(List<String> domains) throws RemoteException;

    void onIpListUpdate(List<String> list) throws RemoteException;

    void onTokenUpdate(String agentToken) throws RemoteException;

    void onTokenExpire() throws RemoteException;

    void onTunIpUpdate(String tunIp) throws RemoteException;

    void onStateChange(int state) throws RemoteException;

    /**
     * Base for the Binder-side implementation. Subclasses supply the callback methods, while the
     * static asInterface chooses local or proxy access.
     */
    public static abstract class CallbackStub extends Binder implements RemoteCallback {

        /**
         * Constant set to 0 in the static initializer below.
         */
        public final static int defaultCode;

        static {
            defaultCode = 0;
        }

        // Uses the local implementation when the binder lives in this process, otherwise a proxy.
        public static RemoteCallback asInterface(IBinder remote) {
            // A null binder gives null rather than a proxy.
            if (remote == null) {
                return null;
            } else {
                // The lookup succeeds only for a binder whose local interface was attached under
                // this exact descriptor. The same string heads every proxy parcel.
                IInterface iface = remote.queryLocalInterface("com.pelsavio.ztsaClient.ZtnpRemoteServiceCallback");
                if (iface != null && (iface instanceof RemoteCallback)) {
                    return ((RemoteCallback) iface);
                } else {
                    return new CallbackProxy(remote);
                }
            }
        }

        /**
         * Client-side wrapper that turns each callback into a synchronous transaction on the
         * wrapped binder.
         */
        public static final class CallbackProxy implements RemoteCallback {

            /**
             * The binder that every transaction goes to; asBinder returns it unchanged.
             */
            public IBinder remote;

            public CallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            /**
             * Code 1: the token, then the address string. Both parcels come from the pool and are
             * recycled in finally, even if transact or readException throws.
             */
            @Override
            public final void onStartSuccess(String virtualAddress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token lets the receiver check that the parcel was built for this
                    // interface before it reads arguments.
                    _data.writeInterfaceToken("com.pelsavio.ztsaClient.ZtnpRemoteServiceCallback");
                    _data.writeString(virtualAddress);
                    // Flags 0 make this a two-way call that blocks until the remote side replies.
                    // A dead remote process surfaces as a RemoteException.
                    boolean status = remote.transact(1, _data, _reply, 0);
                    if (!status) {
                        int code = RemoteCallback.CallbackStub.defaultCode;
                    }
                    // Rethrows any exception the remote implementation wrote into the reply; a
                    // normal reply passes through.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 2: the token, then the error code as an int.
             */
            @Override
            public final void onStartFail(int errorCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pelsavio.ztsaClient.ZtnpRemoteServiceCallback");
                    _data.writeInt(errorCode);
                    boolean status = remote.transact(2, _data, _reply, 0);
                    if (!status) {
                        int code = RemoteCallback.CallbackStub.defaultCode;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 3: the token only, with no arguments.
             */
            @Override
            public final void onStop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pelsavio.ztsaClient.ZtnpRemoteServiceCallback");
                    boolean status = remote.transact(3, _data, _reply, 0);
                    if (!status) {
                        int code = RemoteCallback.CallbackStub.defaultCode;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 4: the token, then the message string.
             */
            @Override
            public final void onNotify(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pelsavio.ztsaClient.ZtnpRemoteServiceCallback");
                    _data.writeString(message);
                    boolean status = remote.transact(4, _data, _reply, 0);
                    if (!status) {
                        int code = RemoteCallback.CallbackStub.defaultCode;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 5: the token, then restCount as an int.
             */
            @Override
            public final void onForceLogout(int restCount) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pelsavio.ztsaClient.ZtnpRemoteServiceCallback");
                    _data.writeInt(restCount);
                    boolean status = remote.transact(5, _data, _reply, 0);
                    if (!status) {
                        int code = RemoteCallback.CallbackStub.defaultCode;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 6: the token, then the domain list, written as a length followed by each string
             * in order.
             */
            @Override
            public final void onDomainListUpdate(List<String> domains) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pelsavio.ztsaClient.ZtnpRemoteServiceCallback");
                    _data.writeStringList(domains);
                    boolean status = remote.transact(6, _data, _reply, 0);
                    if (!status) {
                        int code = RemoteCallback.CallbackStub.defaultCode;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 7: the token, then the IP list in the same layout as code 6.
             */
            @Override
            public final void onIpListUpdate(List<String> ips) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pelsavio.ztsaClient.ZtnpRemoteServiceCallback");
                    _data.writeStringList(ips);
                    boolean status = remote.transact(7, _data, _reply, 0);
                    if (!status) {
                        int code = RemoteCallback.CallbackStub.defaultCode;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 8: the token, then the agent token string.
             */
            @Override
            public final void onTokenUpdate(String agentToken) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pelsavio.ztsaClient.ZtnpRemoteServiceCallback");
                    _data.writeString(agentToken);
                    boolean status = remote.transact(8, _data, _reply, 0);
                    if (!status) {
                        int code = RemoteCallback.CallbackStub.defaultCode;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 9: the token only.
             */
            @Override
            public final void onTokenExpire() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pelsavio.ztsaClient.ZtnpRemoteServiceCallback");
                    boolean status = remote.transact(9, _data, _reply, 0);
                    if (!status) {
                        int code = RemoteCallback.CallbackStub.defaultCode;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 10: the token, then the tunnel IP string.
             */
            @Override
            public final void onTunIpUpdate(String tunIp) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pelsavio.ztsaClient.ZtnpRemoteServiceCallback");
                    _data.writeString(tunIp);
                    boolean status = remote.transact(10, _data, _reply, 0);
                    if (!status) {
                        int code = RemoteCallback.CallbackStub.defaultCode;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 11: the token, then the state as an int. The receiver routes calls by these
             * codes, so their order must stay fixed.
             */
            @Override
            public final void onStateChange(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.pelsavio.ztsaClient.ZtnpRemoteServiceCallback");
                    _data.writeInt(state);
                    boolean status = remote.transact(11, _data, _reply, 0);
                    if (!status) {
                        int code = RemoteCallback.CallbackStub.defaultCode;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

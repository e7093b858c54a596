/*
 * Defines the callbacks a service uses to report start success or failure, errors, browser list
 * updates and token updates, plus the binder plumbing that delivers them across processes.
 * asInterface returns a local implementation when the binder lives in this process and otherwise
 * wraps it in a proxy, whose methods marshal each call into a parcel and send it synchronously
 * under a fixed transaction code.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface SwgRemoteServiceCallback2 extends IInterface {
    void onStartSuccess() throws RemoteException;

    void onStartFail(int errorCode) throws RemoteException;

    void OnError(int errorCode) throws RemoteException;

    void onTopBrowsersUpdate(List<String> list) throws RemoteException;

    void onTokenUpdate(String token) throws RemoteException;

    abstract class SwgRemoteServiceCallbackStub extends Binder implements SwgRemoteServiceCallback2 {
        public static final int version = 0;

        /**
         * Returns null for a null binder, the object itself when queryLocalInterface finds a
         * matching local implementation, and a new proxy in every other case, including local
         * objects of another type.
         */
        public static SwgRemoteServiceCallback2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.pelsavio.ztsaClient.SwgRemoteServiceCallback");
            if (iin == null || !(iin instanceof SwgRemoteServiceCallback2)) {
                return new SwgRemoteServiceCallbackProxy(binder);
            }
            return (SwgRemoteServiceCallback2) iin;
        }

        public static final class SwgRemoteServiceCallbackProxy implements SwgRemoteServiceCallback2 {
            /**
             * The binder every call is sent through; asBinder returns it, so the proxy reports the
             * remote object's binder as its own.
             */
            public IBinder remote;

            public SwgRemoteServiceCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void onStartSuccess() throws RemoteException {
                // Parcels come from the shared pool and are recycled in finally even when transact
                // or readException throws, so none leak.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelsavio.ztsaClient.SwgRemoteServiceCallback");
                    // Code 1 with flags 0 is a blocking call; the receiving onTransact must map
                    // codes 1 to 5 to the same methods in this order.
                    if (!this.remote.transact(1, data, reply, 0)) {
                        int i = SwgRemoteServiceCallbackStub.version;
                    }
                    // readException rethrows any exception the remote side wrote into the reply,
                    // so remote failures surface here as exceptions.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onStartFail(int error) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelsavio.ztsaClient.SwgRemoteServiceCallback");
                    // The error code is the only payload after the interface token.
                    data.writeInt(error);
                    if (!this.remote.transact(2, data, reply, 0)) {
                        int i = SwgRemoteServiceCallbackStub.version;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void OnError(int error) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelsavio.ztsaClient.SwgRemoteServiceCallback");
                    data.writeInt(error);
                    if (!this.remote.transact(3, data, reply, 0)) {
                        int i = SwgRemoteServiceCallbackStub.version;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onTopBrowsersUpdate(List<String> browsers) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelsavio.ztsaClient.SwgRemoteServiceCallback");
                    // writeStringList records the size and then each string, and a null list is
                    // sent as a null marker.
                    data.writeStringList(browsers);
                    if (!this.remote.transact(4, data, reply, 0)) {
                        int i = SwgRemoteServiceCallbackStub.version;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onTokenUpdate(String authToken) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelsavio.ztsaClient.SwgRemoteServiceCallback");
                    // The token travels as a single string, and null is written as a null string.
                    data.writeString(authToken);
                    if (!this.remote.transact(5, data, reply, 0)) {
                        int i = SwgRemoteServiceCallbackStub.version;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

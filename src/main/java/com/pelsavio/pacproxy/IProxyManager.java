/*
 * Binder interface for starting, stopping and querying a proxy service and its port, together with
 * the stub and proxy classes that carry those four calls across processes. A service extends
 * ProxyManagerStub and implements the methods. A client passes the IBinder it receives to
 * asInterface and gets back either the local object or a ProxyManagerProxy. Each proxy call writes
 * the interface token into a Parcel and sends it with a fixed transaction code. It then normally
 * reads back an exception marker and an int, which onTransact on the other side writes in that
 * same order.
 */
package com.pelsavio.pacproxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IProxyManager extends IInterface {

    public abstract boolean start() throws RemoteException;

    public abstract boolean stop() throws RemoteException;

    public abstract boolean isRunning() throws RemoteException;

    public abstract int getPort() throws RemoteException;


    abstract static class ProxyManagerStub extends Binder implements IProxyManager {

        private static final String DESCRIPTOR = "com.pelsavio.pacproxy.IProxyManager";
        /**
         * Codes that identify each call; the stub and the proxy share these constants, so both
         * sides route a code to the same method. The value 1 equals
         * IBinder.FIRST_CALL_TRANSACTION.
         */
        private static final int TRANSACTION_start   = 1;
        private static final int TRANSACTION_stop    = 2;
        private static final int TRANSACTION_isRunning = 3;
        private static final int TRANSACTION_getPort = 4;

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface can find it when the
         * caller and the service share a process.
         */
        public ProxyManagerStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. A local binder returns the service object itself, so calls
         * run directly without parceling; any other binder is wrapped in a new ProxyManagerProxy.
         */
        public static IProxyManager asInterface(IBinder obj) {
            if (obj == null)
                return null;

            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if ((iface != null) && (iface instanceof IProxyManager)) {
                return (IProxyManager) iface;
            }

            return new ProxyManagerProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on the service side for each incoming call. The reply holds writeNoException first
         * and then the result, with booleans as 1 or 0, because the proxy reads them in that
         * order. Codes not listed go to Binder.onTransact.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Lets a client ask which interface descriptor this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_start:
                    // Rejects a parcel whose leading interface token is not DESCRIPTOR before the
                    // method runs.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = start();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case TRANSACTION_stop:
                    data.enforceInterface(DESCRIPTOR);
                    result = stop();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case TRANSACTION_isRunning:
                    data.enforceInterface(DESCRIPTOR);
                    result = isRunning();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case TRANSACTION_getPort:
                    data.enforceInterface(DESCRIPTOR);
                    int port = getPort();
                    reply.writeNoException();
                    reply.writeInt(port);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }


        public static class ProxyManagerProxy implements IProxyManager {

            public IBinder remote;

            /**
             * Fallback implementation, read through getDefaultImpl by every proxy method.
             */
            public static IProxyManager defaultImpl;

            public ProxyManagerProxy(IBinder remote) {
                this.remote = remote;
            }


            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean start() throws RemoteException {
                boolean result = false;

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = remote.transact(TRANSACTION_start, data, reply, 0);
                    // transact returns false when the remote did not handle the code; only then,
                    // and only when a fallback is set, is the call handed to defaultImpl instead
                    // of being read from the reply.
                    if (!status && (ProxyManagerStub.getDefaultImpl() != null)) {
                        result = ProxyManagerStub.getDefaultImpl().start();
                    } else {
                        reply.readException();
                        // Any non-zero int means true, matching the 1 or 0 that onTransact writes.
                        result = (0 != reply.readInt());
                    }
                } finally {
                    // Recycled in finally, so both parcels go back to the pool even when transact
                    // or readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean stop() throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = remote.transact(TRANSACTION_stop, data, reply, 0);
                    if (!status && (ProxyManagerStub.getDefaultImpl() != null)) {
                        result = ProxyManagerStub.getDefaultImpl().stop();
                    } else {
                        reply.readException();
                        result = (0 != reply.readInt());
                    }

                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean isRunning() throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = remote.transact(TRANSACTION_isRunning, data, reply, 0);
                    if (!status && (ProxyManagerStub.getDefaultImpl() != null)) {
                        result = ProxyManagerStub.getDefaultImpl().isRunning();
                    } else {
                        reply.readException();
                        result = (0 != reply.readInt());
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }


            @Override
            public int getPort() throws RemoteException {
                // Needs no initial value because both branches below assign it before the return.
                int result;

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = remote.transact(TRANSACTION_getPort, data, reply, 0);
                    if (!status && (ProxyManagerStub.getDefaultImpl() != null)) {
                        result = ProxyManagerStub.getDefaultImpl().getPort();
                    } else {
                        reply.readException();
                        result = reply.readInt();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }

        /**
         * Static access to the proxy's fallback, so proxy methods reach it without holding an
         * instance.
         */
        public static IProxyManager getDefaultImpl() {
            return ProxyManagerStub.ProxyManagerProxy.defaultImpl;
        }
    }
}

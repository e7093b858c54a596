/*
 * Binder interface through which a caller asks, for a given uid and URL, whether to bypass the
 * proxy and which proxy string or ProxyInfo applies, and through which it fetches a headers map.
 * It comes with a stub and a proxy that marshal these calls. A service subclasses UrlCheckerStub,
 * and a client wraps the IBinder it receives with asInterface. Each proxy method writes the
 * interface token and any uid and URL arguments, then sends a transaction code. It then reads back
 * the exception marker and the result, which onTransact writes in that same order.
 */
package com.pelsavio.pacproxy;

import android.net.ProxyInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public abstract interface IUrlChecker extends IInterface {
    public static abstract class UrlCheckerStub extends Binder implements IUrlChecker {

        private static final String DESCRIPTOR = "com.pelsavio.pacproxy.IUrlChecker";
        /**
         * Codes count up from IBinder.FIRST_CALL_TRANSACTION; onTransact and the proxy share these
         * constants, so both sides route a code to the same method.
         */
        static final int TRANSACTION_shouldBypass = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_lookupProxy = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getProxyInfo = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getHeaders = (IBinder.FIRST_CALL_TRANSACTION + 3);


        public UrlCheckerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service object itself when it lives in this process and registered
         * DESCRIPTOR in its constructor. Any other binder is wrapped in a new UrlCheckerProxy, and
         * null stays null.
         */
        public static IUrlChecker asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IUrlChecker) {
                return ((IUrlChecker) iin);
            }
            return new UrlCheckerProxy(obj);
        }


        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the interface token and reads the arguments in the order the proxy
         * wrote them. It then calls the implementation and writes writeNoException before the
         * result. Unknown codes go to Binder.onTransact.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {

            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_shouldBypass:
                    data.enforceInterface(DESCRIPTOR);
                    // The uid is read before the URL because the proxy writes them in that order;
                    // swapping the order on one side alone would misread both values.
                    int bypassUid = data.readInt();
                    String bypassUrl = data.readString();
                    boolean bypassResult = shouldBypass(bypassUid, bypassUrl);
                    reply.writeNoException();
                    reply.writeInt(bypassResult ? 1 : 0);
                    return true;

                case TRANSACTION_lookupProxy:
                    data.enforceInterface(DESCRIPTOR);
                    int lookupUid = data.readInt();
                    String lookupUrl = data.readString();
                    String proxyString = lookupProxy(lookupUid, lookupUrl);
                    reply.writeNoException();
                    reply.writeString(proxyString);
                    return true;
                case TRANSACTION_getProxyInfo:
                    data.enforceInterface(DESCRIPTOR);
                    int infoUid = data.readInt();
                    String infoUrl = data.readString();
                    ProxyInfo proxyInfo = getProxyInfo(infoUid, infoUrl);
                    reply.writeNoException();
                    // A leading int tells whether a ProxyInfo follows: 1 and then the parceled
                    // object, or 0 alone for null, which the proxy's getProxyInfo turns back into
                    // null.
                    if (proxyInfo != null) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks the
                        // object as a return value.
                        proxyInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_getHeaders:
                    data.enforceInterface(DESCRIPTOR);
                    Map headers = getHeaders();
                    reply.writeNoException();
                    // The proxy reads this back with readHashMap, so a caller across the binder
                    // receives a HashMap whatever Map type the implementation returned.
                    reply.writeMap(headers);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class UrlCheckerProxy implements IUrlChecker {

            public IBinder remote;

            public static IUrlChecker defaultImpl;

            public UrlCheckerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public String lookupProxy(int uid, String urlString) throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(uid);
                    data.writeString(urlString);
                    // transact returns false when the remote did not handle the code; only then,
                    // and only when a fallback is set, is the call handed to defaultImpl.
                    boolean status = remote.transact(TRANSACTION_lookupProxy, data, reply, 0);
                    if (!status && (UrlCheckerStub.getDefaultImpl() != null)) {
                        result = UrlCheckerStub.getDefaultImpl().lookupProxy(uid, urlString);
                    } else {
                        reply.readException();
                        // May be null, since Parcel carries a null string through writeString and
                        // readString.
                        result = reply.readString();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean shouldBypass(int uid, String urlString) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(uid);
                    data.writeString(urlString);
                    boolean status = remote.transact(TRANSACTION_shouldBypass, data, reply, 0);

                    if (!status && (UrlCheckerStub.getDefaultImpl() != null)) {
                        result = UrlCheckerStub.getDefaultImpl().shouldBypass(uid, urlString);
                    } else {
                        reply.readException();
                        // Any non-zero int means true, matching the 1 or 0 written by onTransact.
                        result = (0 != reply.readInt());
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public ProxyInfo getProxyInfo(int uid, String urlString) throws RemoteException {
                ProxyInfo result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(uid);
                    data.writeString(urlString);

                    boolean status = remote.transact(TRANSACTION_getProxyInfo, data, reply, 0);
                    if (!status && (UrlCheckerStub.getDefaultImpl() != null)) {
                        result = UrlCheckerStub.getDefaultImpl().getProxyInfo(uid, urlString);
                    } else {
                        reply.readException();
                        // Reads the presence flag written by onTransact; the ProxyInfo is
                        // unparceled only when the flag is non-zero.
                        if (0 != reply.readInt()) {
                            result = ProxyInfo.CREATOR.createFromParcel(reply);
                        } else {
                            result = null;
                        }
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public Map getHeaders() throws RemoteException {
                Map result = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = remote.transact(TRANSACTION_getHeaders, data, reply, 0);

                    if (!status && (UrlCheckerStub.getDefaultImpl() != null)) {
                        result = UrlCheckerStub.getDefaultImpl().getHeaders();
                    } else {
                        reply.readException();
                        // The proxy's own class loader is used to rebuild map values that need a
                        // class lookup, such as Parcelable objects.
                        ClassLoader cl = this.getClass().getClassLoader();
                        result = reply.readHashMap(cl);
                    }
                } finally {
                    // Both parcels are recycled in finally, even when transact or readException
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
        /**
         * Fallback read by every proxy method when transact returns false; it stays null unless
         * something assigns UrlCheckerProxy.defaultImpl.
         */
        public static IUrlChecker getDefaultImpl() {
            return UrlCheckerProxy.defaultImpl;
        }
    }


    public String lookupProxy(int uid, String urlString) throws RemoteException;

    public boolean shouldBypass(int uid, String urlString) throws RemoteException;

    public ProxyInfo getProxyInfo(int uid, String urlString) throws RemoteException;

    public Map getHeaders() throws RemoteException;
}

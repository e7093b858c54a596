/*
 * Binder interface of the AIDL type com.pelsavio.trendvpn.IVpnService (no aidl tool here), in the
 * form aidl emits: the callbacks the VPN service sends to its bound checker service.
 */
package com.pelsavio.trendvpn;

public interface IVpnService extends android.os.IInterface {
    com.pelsavio.trendvpn.IBlockRecord checkHttpBlockPage(int uid, int port, java.lang.String url, java.lang.String ip, int headerLen) throws android.os.RemoteException;

    boolean checkConnection(int uid, java.lang.String ip, int port, java.lang.String domain, int headerLen) throws android.os.RemoteException;

    boolean checkNeedHandleIp(int uid, java.lang.String ip) throws android.os.RemoteException;

    boolean checkDNSQuery(java.lang.String domain) throws android.os.RemoteException;

    void handleIpPkt(int uid, byte[] pkt, int size) throws android.os.RemoteException;

    void handleDnsRequestPkt(byte[] pkt, int size) throws android.os.RemoteException;

    byte[] getPktToWriteTun() throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.pelsavio.trendvpn.IVpnService {
        private static final java.lang.String DESCRIPTOR = "com.pelsavio.trendvpn.IVpnService";
        static final int TRANSACTION_checkHttpBlockPage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_checkConnection = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_checkNeedHandleIp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_checkDNSQuery = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_handleIpPkt = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_handleDnsRequestPkt = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getPktToWriteTun = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.pelsavio.trendvpn.IVpnService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof com.pelsavio.trendvpn.IVpnService) {
                return (com.pelsavio.trendvpn.IVpnService) iin;
            }
            return new com.pelsavio.trendvpn.IVpnService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_checkHttpBlockPage: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    java.lang.String _arg2 = data.readString();
                    java.lang.String _arg3 = data.readString();
                    int _arg4 = data.readInt();
                    com.pelsavio.trendvpn.IBlockRecord _result = this.checkHttpBlockPage(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
                    return true;
                }
                case TRANSACTION_checkConnection: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    java.lang.String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    java.lang.String _arg3 = data.readString();
                    int _arg4 = data.readInt();
                    boolean _result = this.checkConnection(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_checkNeedHandleIp: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    java.lang.String _arg1 = data.readString();
                    boolean _result = this.checkNeedHandleIp(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_checkDNSQuery: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    boolean _result = this.checkDNSQuery(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_handleIpPkt: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    byte[] _arg1 = data.createByteArray();
                    int _arg2 = data.readInt();
                    this.handleIpPkt(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_handleDnsRequestPkt: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0 = data.createByteArray();
                    int _arg1 = data.readInt();
                    this.handleDnsRequestPkt(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPktToWriteTun: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _result = this.getPktToWriteTun();
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements com.pelsavio.trendvpn.IVpnService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public com.pelsavio.trendvpn.IBlockRecord checkHttpBlockPage(int uid, int port, java.lang.String url, java.lang.String ip, int headerLen) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                com.pelsavio.trendvpn.IBlockRecord _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(uid);
                    _data.writeInt(port);
                    _data.writeString(url);
                    _data.writeString(ip);
                    _data.writeInt(headerLen);
                    mRemote.transact(Stub.TRANSACTION_checkHttpBlockPage, _data, _reply, 0);
                    _reply.readException();
                    _result = com.pelsavio.trendvpn.IBlockRecord.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean checkConnection(int uid, java.lang.String ip, int port, java.lang.String domain, int headerLen) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(uid);
                    _data.writeString(ip);
                    _data.writeInt(port);
                    _data.writeString(domain);
                    _data.writeInt(headerLen);
                    mRemote.transact(Stub.TRANSACTION_checkConnection, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean checkNeedHandleIp(int uid, java.lang.String ip) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(uid);
                    _data.writeString(ip);
                    mRemote.transact(Stub.TRANSACTION_checkNeedHandleIp, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean checkDNSQuery(java.lang.String domain) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(domain);
                    mRemote.transact(Stub.TRANSACTION_checkDNSQuery, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void handleIpPkt(int uid, byte[] pkt, int size) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(uid);
                    _data.writeByteArray(pkt);
                    _data.writeInt(size);
                    mRemote.transact(Stub.TRANSACTION_handleIpPkt, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void handleDnsRequestPkt(byte[] pkt, int size) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(pkt);
                    _data.writeInt(size);
                    mRemote.transact(Stub.TRANSACTION_handleDnsRequestPkt, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] getPktToWriteTun() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPktToWriteTun, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }
    }
}

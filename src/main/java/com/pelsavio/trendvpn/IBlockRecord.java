/*
 * Binder interface of the AIDL type com.pelsavio.trendvpn.IBlockRecord (no aidl tool here), in the
 * form aidl emits: the block page a VPN check returns (an asset or a file, and text replacements).
 */
package com.pelsavio.trendvpn;

public interface IBlockRecord extends android.os.IInterface {
    boolean getAssetFile() throws android.os.RemoteException;

    java.lang.String getFilePath() throws android.os.RemoteException;

    java.util.Map<java.lang.String, java.lang.String> getReplaceMap() throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.pelsavio.trendvpn.IBlockRecord {
        private static final java.lang.String DESCRIPTOR = "com.pelsavio.trendvpn.IBlockRecord";
        static final int TRANSACTION_getAssetFile = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getFilePath = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getReplaceMap = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.pelsavio.trendvpn.IBlockRecord asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof com.pelsavio.trendvpn.IBlockRecord) {
                return (com.pelsavio.trendvpn.IBlockRecord) iin;
            }
            return new com.pelsavio.trendvpn.IBlockRecord.Stub.Proxy(obj);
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
                case TRANSACTION_getAssetFile: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.getAssetFile();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getFilePath: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getFilePath();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getReplaceMap: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.Map<java.lang.String, java.lang.String> _result = this.getReplaceMap();
                    reply.writeNoException();
                    reply.writeMap(_result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements com.pelsavio.trendvpn.IBlockRecord {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean getAssetFile() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAssetFile, _data, _reply, 0);
                    _reply.readException();
                    return (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String getFilePath() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getFilePath, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.util.Map<java.lang.String, java.lang.String> getReplaceMap() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getReplaceMap, _data, _reply, 0);
                    _reply.readException();
                    java.lang.ClassLoader cl = (java.lang.ClassLoader) this.getClass().getClassLoader();
                    return _reply.readHashMap(cl);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

/*
 * Declares a Binder interface for starting and stopping a remote service and exchanging raw
 * packets with it, plus the client-side proxy. asInterface returns a same-process object
 * registered under DESCRIPTOR, or else wraps the binder in a proxy. The proxy marshals arguments
 * into a Parcel under fixed transaction codes: start 1, startFast 2, stop 3, pushPacket 4,
 * pollPacket 5. The codes and the write order must match the service's dispatch. A false transact
 * result is redirected to defaultImpl when one is set.
 */
package com.pelsavio.ztsaClient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteZtnpService extends IInterface {
    String DESCRIPTOR = "com.pelsavio.ztsaClient.IRemoteZtnpService";

    byte[] pollPacket() throws RemoteException;

    void pushPacket(byte[] packet) throws RemoteException;

    int start(String groupId, String userId, String token, String clientUUID,
              ZtnpRemoteServiceCallback callback, long paramLong, String version) throws RemoteException;

    /**
     * Sends no token or version, unlike start.
     */
    int startFast(String groupId, String userId, String clientUUID,
                  ZtnpRemoteServiceCallback callback) throws RemoteException;

    void stop() throws RemoteException;

    abstract class RemoteZtnpServiceStub extends Binder implements IRemoteZtnpService {

        public RemoteZtnpServiceStub() {}

        /**
         * Null in gives null out. A local object found under DESCRIPTOR is returned directly;
         * otherwise a fresh proxy wraps the binder.
         */
        public static IRemoteZtnpService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRemoteZtnpService) {
                return (IRemoteZtnpService) iin;
            }
            return new RemoteZtnpServiceProxy(binder);
        }

        /**
         * Null until defaultImpl is assigned.
         */
        public static IRemoteZtnpService getDefaultImpl() {
            return RemoteZtnpServiceProxy.defaultImpl;
        }

        /**
         * Every call obtains fresh Parcels, writes DESCRIPTOR first, and recycles both Parcels in
         * finally whatever the outcome.
         */
        public static class RemoteZtnpServiceProxy implements IRemoteZtnpService {

            public RemoteZtnpServiceProxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public byte[] pollPacket() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends only the token, and the packet comes back in the reply.
                    boolean _status = mRemote.transact(5, _data, _reply, 0);
                    if (!_status && IRemoteZtnpService.RemoteZtnpServiceStub.getDefaultImpl() != null) {
                        return IRemoteZtnpService.RemoteZtnpServiceStub.getDefaultImpl().pollPacket();
                    }
                    _reply.readException();
                    // createByteArray returns null when the service wrote a null array, so callers
                    // must handle null.
                    return _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void pushPacket(byte[] packet) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeByteArray records the length before the bytes, and a null packet is
                    // sent as length -1.
                    _data.writeByteArray(packet);
                    boolean _status = mRemote.transact(4, _data, _reply, 0);
                    if (!_status && IRemoteZtnpService.RemoteZtnpServiceStub.getDefaultImpl() != null) {
                        IRemoteZtnpService.RemoteZtnpServiceStub.getDefaultImpl().pushPacket(packet);
                        // After forwarding to the fallback, the return skips readException, since
                        // this reply was never filled.
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int start(String groupId, String userId, String token, String clientUUID,
                             ZtnpRemoteServiceCallback callback, long paramLong, String version) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(groupId);
                    _data.writeString(userId);
                    _data.writeString(token);
                    _data.writeString(clientUUID);
                    // A null callback goes out as a null binder.
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // paramLong is written between the callback and version, and the service must
                    // read them in the same order.
                    _data.writeLong(paramLong);
                    _data.writeString(version);
                    boolean _status = mRemote.transact(1, _data, _reply, 0);
                    if (!_status && IRemoteZtnpService.RemoteZtnpServiceStub.getDefaultImpl() != null) {
                        return IRemoteZtnpService.RemoteZtnpServiceStub.getDefaultImpl().start(groupId, userId, token,
                                clientUUID, callback, paramLong, version);
                    }
                    _reply.readException();
                    // readException must precede readInt, so a remote exception is rethrown
                    // instead of being read as the result.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int startFast(String groupId, String userId, String clientUUID,
                                 ZtnpRemoteServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(groupId);
                    _data.writeString(userId);
                    _data.writeString(clientUUID);
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    boolean _status = mRemote.transact(2, _data, _reply, 0);
                    if (!_status && IRemoteZtnpService.RemoteZtnpServiceStub.getDefaultImpl() != null) {
                        return IRemoteZtnpService.RemoteZtnpServiceStub.getDefaultImpl().startFast(groupId, userId, clientUUID, callback);
                    }
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token.
                    boolean _status = mRemote.transact(3, _data, _reply, 0);
                    if (!_status && IRemoteZtnpService.RemoteZtnpServiceStub.getDefaultImpl() != null) {
                        IRemoteZtnpService.RemoteZtnpServiceStub.getDefaultImpl().stop();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Shared process-wide by every proxy of this interface.
             */
            public static IRemoteZtnpService defaultImpl;
        }
    }
}

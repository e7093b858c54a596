/*
 * Declares a Binder interface to a remote service and the client-side proxy for it. asInterface
 * returns the same-process object when the binder has one registered under DESCRIPTOR. Otherwise
 * it returns a proxy that writes DESCRIPTOR and then each argument into a Parcel and sends it with
 * a fixed transaction code: swgAgentStart 1, swgAgentStartFast 2, checkHttpNeedRedirectUrl 3,
 * verifyBypassKey 4, swgAgentStop 5. These codes and the argument order must match the service's
 * dispatch. When transact returns false and a defaultImpl is set, the proxy calls that instead.
 */
package com.pelsavio.ztsaClient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteSwgService extends IInterface {
    /**
     * Written first into every request as the interface token and used as the lookup key in
     * asInterface, so both sides must use the identical string.
     */
    String DESCRIPTOR = "com.pelsavio.ztsaClient.IRemoteSwgService";

    String checkHttpNeedRedirectUrl(String domain) throws RemoteException;

    int swgAgentStart(String groupId, String userId, String token, String clientUUID,
                      String version, SwgRemoteServiceCallback callback) throws RemoteException;

    /**
     * Sends exactly the same arguments as swgAgentStart; only the transaction code differs.
     */
    int swgAgentStartFast(String groupId, String userId, String token, String clientUUID,
                          String version, SwgRemoteServiceCallback callback) throws RemoteException;

    void swgAgentStop() throws RemoteException;

    String verifyBypassKey(String domain, String key) throws RemoteException;

    abstract class RemoteSwgServiceStub extends Binder implements IRemoteSwgService {

        public RemoteSwgServiceStub() {}

        /**
         * Returns null for a null binder, and the local object when queryLocalInterface finds one
         * under DESCRIPTOR. Otherwise it returns a new proxy on every call.
         */
        public static IRemoteSwgService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRemoteSwgService) {
                return (IRemoteSwgService) iin;
            }
            return new RemoteSwgServiceProxy(binder);
        }

        /**
         * Returns the process-wide fallback stored in the proxy class, which is null until
         * something assigns defaultImpl.
         */
        public static IRemoteSwgService getDefaultImpl() {
            return RemoteSwgServiceProxy.defaultImpl;
        }

        /**
         * Each method follows the same steps: obtain two Parcels, write the token and arguments in
         * order, and transact. On success it reads any remote exception and then the result, and
         * it recycles both Parcels in finally.
         */
        public static class RemoteSwgServiceProxy implements IRemoteSwgService {

            public RemoteSwgServiceProxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public String checkHttpNeedRedirectUrl(String domain) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(domain);
                    // A false status means the binder did not handle the code. Only then, and only
                    // with a defaultImpl set, is the call forwarded there.
                    boolean _status = mRemote.transact(3, _data, _reply, 0);
                    if (!_status && IRemoteSwgService.RemoteSwgServiceStub.getDefaultImpl() != null) {
                        return IRemoteSwgService.RemoteSwgServiceStub.getDefaultImpl().checkHttpNeedRedirectUrl(domain);
                    }
                    // readException rethrows an exception the service wrote into the reply, so it
                    // must come before the result is read.
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    // Both Parcels go back to the pool even when an exception escapes, so neither
                    // may be kept past this method.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int swgAgentStart(String groupId, String userId, String token, String clientUUID,
                                     String version, SwgRemoteServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(groupId);
                    _data.writeString(userId);
                    _data.writeString(token);
                    _data.writeString(clientUUID);
                    _data.writeString(version);
                    // The callback travels as its binder, and a null callback is sent as a null
                    // binder.
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    boolean _status = mRemote.transact(1, _data, _reply, 0);
                    if (!_status && IRemoteSwgService.RemoteSwgServiceStub.getDefaultImpl() != null) {
                        return IRemoteSwgService.RemoteSwgServiceStub.getDefaultImpl().swgAgentStart(groupId, userId, token,
                                clientUUID, version, callback);
                    }
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int swgAgentStartFast(String groupId, String userId, String token, String clientUUID,
                                         String version, SwgRemoteServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(groupId);
                    _data.writeString(userId);
                    _data.writeString(token);
                    _data.writeString(clientUUID);
                    _data.writeString(version);
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    boolean _status = mRemote.transact(2, _data, _reply, 0);
                    if (!_status && IRemoteSwgService.RemoteSwgServiceStub.getDefaultImpl() != null) {
                        return IRemoteSwgService.RemoteSwgServiceStub.getDefaultImpl().swgAgentStartFast(groupId, userId, token,
                                clientUUID, version, callback);
                    }
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void swgAgentStop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // This call returns no value, so only readException is read from the reply.
                    boolean _status = mRemote.transact(5, _data, _reply, 0);
                    if (!_status && IRemoteSwgService.RemoteSwgServiceStub.getDefaultImpl() != null) {
                        IRemoteSwgService.RemoteSwgServiceStub.getDefaultImpl().swgAgentStop();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String verifyBypassKey(String domain, String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(domain);
                    _data.writeString(key);
                    // domain is written before key, and the service has to read them in that
                    // order.
                    boolean _status = mRemote.transact(4, _data, _reply, 0);
                    if (!_status && IRemoteSwgService.RemoteSwgServiceStub.getDefaultImpl() != null) {
                        return IRemoteSwgService.RemoteSwgServiceStub.getDefaultImpl().verifyBypassKey(domain, key);
                    }
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Public and static, so one fallback is shared by every proxy and every caller in the
             * process.
             */
            public static IRemoteSwgService defaultImpl;
        }
    }
}

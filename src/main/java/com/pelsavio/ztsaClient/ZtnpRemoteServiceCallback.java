/*
 * Defines a Binder callback contract: int error codes, eleven notification methods, and an
 * abstract Stub that receives them. A subclass of Stub implements the methods; its constructor
 * registers it under DESCRIPTOR, and onTransact maps transaction codes 1 to 11 onto one method
 * each, reading that method's single argument, if any, from the data parcel. Every numbered call
 * checks the interface token first and writes an empty success reply, so a sender must write the
 * token, then the argument.
 */
package com.pelsavio.ztsaClient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ZtnpRemoteServiceCallback extends IInterface {
    /**
     * Token checked by enforceInterface on every numbered transaction and returned for
     * INTERFACE_TRANSACTION; sender and receiver must use the same string.
     */
    String DESCRIPTOR = "com.pelsavio.ztsaClient.ZtnpRemoteServiceCallback";

    /**
     * Plain int constants; onTransact passes any int through unchanged, so nothing here limits
     * err_code or error to these values.
     */
    public static final int ERROR_CODE_GET_TOKEN_FAIL = 301;
    public static final int ERROR_CODE_UNSUPPORTED_TLS_VERSION = 304;
    public static final int ERROR_CODE_LOGIN_FAIL = 201;
    public static final int ERROR_CODE_INIT_CONFIG_READ_FAIL = 103;
    public static final int ERROR_CODE_HIGH_USER_RISK = 303;
    public static final int ERROR_CODE_CONNECTOR_UNKOWN_ERROR = 40403;
    public static final int ERROR_CODE_CONNECTOR_OFFLINE = 40405;
    public static final int ERROR_CODE_CONNECTOR_NO_ZTNP_LINK = 40408;
    public static final int ERROR_CODE_CONNECTOR_NO_MATCH_VPN_AGENT = 40407;
    public static final int ERROR_CODE_CONNECTOR_NO_MATCH_AGENT_VERSION = 40406;
    public static final int ERROR_CODE_CONNECTOR_NO_AVAILABLE = 40404;
    public static final int ERROR_CODE_START_SERVICE_EXCEPTION = 402;
    public static final int ERROR_CODE_SOME_SERVICE_FAIL = 401;
    public static final int ERROR_CODE_RELAY_FAIL = 202;
    public static final int ERROR_CODE_INIT_CONFIG_NOT_VALID = 102;
    public static final int ERROR_CODE_INIT_CONFIG_NOT_FOUND = 101;
    public static final int ERROR_CODE_GET_CONFIG_FAIL = 302;
    public static final int ERROR_CODE_FETCH_CERT_FAIL = 501;

    void onStartSuccess(String domain) throws RemoteException;
    void onStartFail(int err_code) throws RemoteException;
    void onStop() throws RemoteException;
    void onNotify(String notify) throws RemoteException;
    void onForceLogout(int err_code) throws RemoteException;
    void onDomainListUpdate(List<String> list) throws RemoteException;
    void onIpListUpdate(List<String> list) throws RemoteException;
    void onTokenUpdate(String token) throws RemoteException;
    void onTokenExpire() throws RemoteException;
    void onTunIpUpdate(String ip) throws RemoteException;
    void OnRuntimeError(int error) throws RemoteException;

    /**
     * Subclasses implement the callbacks and hand this object out directly, since asBinder returns
     * the Stub itself.
     */
    public abstract static class Stub  extends Binder implements ZtnpRemoteServiceCallback{
        public Stub(){
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int p0, Parcel p1, Parcel p2, int p3) throws RemoteException {
            // p0 is the transaction code, p1 the incoming data, p2 the reply and p3 the flags;
            // each case number must match what the sender uses.
            switch (p0){
                case INTERFACE_TRANSACTION: {
                    p2.writeString(DESCRIPTOR);
                    return true;
                }
                case 1: {
                    // Throws before any argument is read when the parcel's leading token differs
                    // from DESCRIPTOR.
                    p1.enforceInterface(DESCRIPTOR);
                    onStartSuccess(p1.readString());
                    // The success marker is written only after the handler returns; if it throws,
                    // no reply is written here.
                    p2.writeNoException();
                    return true;
                }
                case 2: {
                    p1.enforceInterface(DESCRIPTOR);
                    onStartFail(p1.readInt());
                    p2.writeNoException();
                    return true;
                }
                case 3: {
                    p1.enforceInterface(DESCRIPTOR);
                    onStop();
                    p2.writeNoException();
                    return true;
                }

                case 4: {
                    p1.enforceInterface(DESCRIPTOR);
                    onNotify(p1.readString());
                    p2.writeNoException();
                    return true;
                }
                case 5: {
                    p1.enforceInterface(DESCRIPTOR);
                    onForceLogout(p1.readInt());
                    p2.writeNoException();
                    return true;
                }
                case 6: {
                    p1.enforceInterface(DESCRIPTOR);
                    // createStringArrayList rebuilds the sender's list, or gives null if a null
                    // list was written.
                    onDomainListUpdate(p1.createStringArrayList());
                    p2.writeNoException();
                    return true;
                }
                case 7: {
                    p1.enforceInterface(DESCRIPTOR);
                    onIpListUpdate(p1.createStringArrayList());
                    p2.writeNoException();
                    return true;
                }
                case 8: {
                    p1.enforceInterface(DESCRIPTOR);
                    onTokenUpdate(p1.readString());
                    p2.writeNoException();
                    return true;
                }
                case 9: {
                    p1.enforceInterface(DESCRIPTOR);
                    onTokenExpire();
                    p2.writeNoException();
                    return true;
                }
                case 10: {
                    p1.enforceInterface(DESCRIPTOR);
                    onTunIpUpdate(p1.readString());
                    p2.writeNoException();
                    return true;
                }
                case 11: {
                    p1.enforceInterface(DESCRIPTOR);
                    OnRuntimeError(p1.readInt());
                    p2.writeNoException();
                    return true;
                }
            }
            // Other codes go to Binder's default handling, which covers system-defined codes and
            // otherwise returns false, so a new callback needs its own case.
            return super.onTransact(p0, p1, p2, p3);
        }

    }
}

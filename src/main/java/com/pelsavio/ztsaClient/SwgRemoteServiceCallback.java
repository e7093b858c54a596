/*
 * Defines the callback a remote service invokes on the client, with a receiving stub that turns
 * incoming transactions into calls on the abstract methods. Codes map as 1 onStartSuccess, 2
 * onStartFail, 3 OnError, 4 onTopBrowsersUpdate and 5 onTokenUpdate. The sender must use the same
 * codes and argument types.
 */
package com.pelsavio.ztsaClient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface SwgRemoteServiceCallback extends IInterface {
    String DESCRIPTOR = "com.pelsavio.ztsaClient.SwgRemoteServiceCallback";

    /**
     * These values are only declared here. The stub below passes any int straight to onStartFail
     * or OnError without checking it against them.
     */
    final int ERROR_CODE_TOKEN_INVALID = 401;
    final int ERROR_CODE_BAD_REQUEST = 301;
    final int ERROR_CODE_SERVER_ERR = 302;
    final int ERROR_CODE_BAD_URI = 303;


    final int ERROR_CODE_GET_CONFIG_FAIL = 102;
    final int ERROR_CODE_SETUP_LOCALPROXY_FAIL = 201;
    final int ERROR_CODE_GET_TOKEN_FAIL = 101;

    final int ERROR_CODE_GET_PAC_FILE_FAIL = 103;
    final int ERROR_CODE_OTHER = 900;


    final int ERROR_CODE_BUSINESS_ERROR =533;

    void OnError(int errorCode) throws RemoteException;

    void onStartFail(int errorCode) throws RemoteException;

    void onStartSuccess() throws RemoteException;

    void onTokenUpdate(String newToken) throws RemoteException;

    void onTopBrowsersUpdate(List<String> packageNames) throws RemoteException;

    abstract class SwgRemoteServiceCallbackStub extends Binder implements SwgRemoteServiceCallback {

        /**
         * Attaching itself under DESCRIPTOR lets a same-process queryLocalInterface lookup get
         * this object directly, with no parceling.
         */
        public SwgRemoteServiceCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                // Answers the system's descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1: {
                    // enforceInterface throws SecurityException when the sender's token differs
                    // from DESCRIPTOR, so a mismatched sender never reaches the handler.
                    data.enforceInterface(DESCRIPTOR);
                    onStartSuccess();
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    onStartFail(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    OnError(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    // createStringArrayList returns null if the sender wrote a null list, so the
                    // handler must accept null.
                    List<String> _arg0 = data.createStringArrayList();
                    onTopBrowsersUpdate(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.onTokenUpdate(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    break;
                }
            }
            // Unknown codes fall back to Binder.onTransact, which handles the standard system
            // transactions and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }
    }
}

/*
 * Receives binder calls for the remote SWG service and turns each transaction code into a call on
 * this object, which must be a SwgProxyLoader because every handler casts to it. Arguments are
 * read from the parcel in the exact order the client wrote them, and callback binders are wrapped
 * through SwgRemoteServiceCallback2. Besides starting the proxy, it answers proxy lookups with the
 * local proxy address, decrypts secrets and stops Tun2HttpVpnService.
 */
package app.ipc;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelsavio.tmws.android.agent.ConfigUtils;
import com.pelsavio.tmws.android.agent.tun.proxy.service.Tun2HttpVpnService;
import com.pelsavio.tmws.android.agent.tun.proxy.service.SwgProxyLoader;
import app.ipc.SwgRemoteServiceCallback2;

import java.util.List;

import app.context.AppContextHolder;
import proxy.pac.ProxyListParser;

public abstract class RemoteSwgServiceStub extends Binder implements IInterface {
    public RemoteSwgServiceStub() {
        // Registering this object under the descriptor lets callers in the same process get it
        // back from queryLocalInterface instead of a proxy.
        attachInterface(this, "com.pelsavio.ztsaClient.IRemoteSwgService");
    }

    public abstract void loadAndStart(String companyId, String deviceId, String tmZtsaHttpAuthSecret, String swgUri, String cookie, SwgRemoteServiceCallback2 s) throws RemoteException;

    public abstract void loadAndStartWithToken(String companyId, String deviceId, String swgUri, String tmZtsaHttpAuthSecret, SwgRemoteServiceCallback2 s) throws RemoteException;

    public abstract String decryptSecret(String key, String srcData) throws RemoteException;

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Each case checks the interface token first, so a parcel written for another interface
        // fails with SecurityException before any argument is read.
        switch (code) {
            case 1:
                data.enforceInterface("com.pelsavio.ztsaClient.IRemoteSwgService");
                ((SwgProxyLoader) this).loadAndStart(data.readString(), data.readString(), data.readString(),
                                                    data.readString(), data.readString(),
                                                    SwgRemoteServiceCallback2.SwgRemoteServiceCallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt(0);
                return true;
            case 2:
                data.enforceInterface("com.pelsavio.ztsaClient.IRemoteSwgService");
                // Arguments are read into locals because the third string is consumed without
                // being passed on, which keeps the later reads aligned with the caller's layout.
                String arg1 = data.readString();
                String arg2 = data.readString();
                data.readString();
                ((SwgProxyLoader) this).loadAndStartWithToken(arg1, arg2, data.readString(), data.readString(),
                                                              SwgRemoteServiceCallback2.SwgRemoteServiceCallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt(0);
                return true;
            case 3:
                data.enforceInterface("com.pelsavio.ztsaClient.IRemoteSwgService");
                // Selects proxies for the given string; if any of them is of type HTTP the reply
                // is the local proxy as host:port from ConfigUtils, otherwise it is null,
                // including when the list is null or empty.
                List<java.net.Proxy> proxies = ProxyListParser.selectProxies(data.readString());
                String result = null;
                if (proxies != null && proxies.size() >= 1) {
                    for (java.net.Proxy proxy : proxies) {
                        switch (proxy.type()) {
                            case HTTP:
                                result = String.format("%s:%d", ConfigUtils.getLocalProxyIP(), Integer.valueOf(ConfigUtils.getLocalProxyPort()));
                                break;
                        }
                    }
                }
                reply.writeNoException();
                reply.writeString(result);
                return true;
            case 4:
                data.enforceInterface("com.pelsavio.ztsaClient.IRemoteSwgService");
                String decrypted = ((SwgProxyLoader) this).decryptSecret(data.readString(), data.readString());
                reply.writeNoException();
                reply.writeString(decrypted);
                return true;
            case 5:
                data.enforceInterface("com.pelsavio.ztsaClient.IRemoteSwgService");
                // Stopping is requested by sending an intent with action stop to
                // Tun2HttpVpnService through the application context; the reply carries no
                // payload.
                Context ctx = AppContextHolder.application;
                SwgRemoteServiceCallback2 cb = Tun2HttpVpnService.callback;
                Intent intent = new Intent(ctx, Tun2HttpVpnService.class);
                intent.setAction("stop");
                ctx.startService(intent);
                reply.writeNoException();
                return true;
            case 1598968902:
                // IBinder.INTERFACE_TRANSACTION: reply with the descriptor
                reply.writeString("com.pelsavio.ztsaClient.IRemoteSwgService");
                return true;
            default:
                // Unknown codes go to Binder, which handles the remaining system transactions or
                // returns false.
                return super.onTransact(code, data, reply, flags);
        }
    }
}

/*
 * Receives binder calls for the remote ZTNP service and dispatches them to the ServiceBinder this
 * object must be, or to static state of ZtnpConnManageService and ZtnpConnService. Codes 4 and 5
 * move raw packets: the client pushes bytes into the outgoing queue and pulls the next polled
 * packet back, so both sides exchange traffic through those shared queues.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelsavio.ztnpClient.ZtnpConnManageService;
import com.pelsavio.ztnpClient.ZtnpConnManageService.ServiceBinder;
import com.pelsavio.ztnpClient.ZtnpConnService;

import java.nio.ByteBuffer;

import app.context.AppContextHolder;

public abstract class RemoteZtnpServiceStub extends Binder implements IInterface {
    public RemoteZtnpServiceStub() {
        attachInterface(this, "com.pelsavio.ztsaClient.IRemoteZtnpService");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                data.enforceInterface("com.pelsavio.ztsaClient.IRemoteZtnpService");
                // The client (IRemoteZtnpService.start, as ZtnpAgent calls it) sends the ZTNA address
                // third and the cookie fourth; registerAndStart takes the cookie first.
                String userId = data.readString();
                String deviceId = data.readString();
                String ztnaAddress = data.readString();
                // Java evaluates the call's arguments left to right, so after these four strings
                // the parcel must hold the callback binder, then a long, then a string.
                String agentCookie = data.readString();
                ((ServiceBinder) this).registerAndStart(userId, deviceId, agentCookie, ztnaAddress,
                                                             RemoteCallback.CallbackStub.asInterface(data.readStrongBinder()),
                                                             data.readLong(), data.readString());
                reply.writeNoException();
                reply.writeInt(0);
                return true;
            case 2:
                data.enforceInterface("com.pelsavio.ztsaClient.IRemoteZtnpService");
                String dest = data.readString();
                String proto = data.readString();
                // The third string is read and dropped so the callback binder is read from the
                // right place.
                data.readString();
                int port = ((ServiceBinder) this).refreshAppInfo(dest, proto,
                                                                  RemoteCallback.CallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                // The int returned by refreshAppInfo is sent back as the reply value.
                reply.writeInt(port);
                return true;
            case 3:
                data.enforceInterface("com.pelsavio.ztsaClient.IRemoteZtnpService");
                // When the manage service instance is running it is stopped; otherwise the
                // registered callback, if any, is told onStop directly, and a failed remote call
                // is only logged.
                if (((ServiceBinder) this).outer.mService != null) {
                    ZtnpConnManageService.stopService(AppContextHolder.application);
                } else if (ZtnpConnManageService.serviceCallback != null) {
                    try {
                        ZtnpConnManageService.serviceCallback.onStop();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                reply.writeNoException();
                return true;
            case 4:
                data.enforceInterface("com.pelsavio.ztsaClient.IRemoteZtnpService");
                // The received array is wrapped, not copied, so the queued buffer starts at
                // position 0 and covers the whole array.
                ByteBuffer buf = ByteBuffer.wrap(data.createByteArray());
                ZtnpConnService.outgoingPackets.offer(buf);
                reply.writeNoException();
                return true;
            case 5:
                data.enforceInterface("com.pelsavio.ztsaClient.IRemoteZtnpService");
                ByteBuffer pkt = ZtnpConnService.pollPacket();
                // With no pending packet the reply is an empty array rather than null; otherwise
                // the bytes from the buffer's position to its limit are copied, which advances
                // that position.
                byte[] bytes = pkt != null ? new byte[pkt.remaining()] : new byte[0];
                if (pkt != null) {
                    pkt.get(bytes, 0, bytes.length);
                }
                reply.writeNoException();
                reply.writeByteArray(bytes);
                return true;
            case 1598968902:
                // IBinder.INTERFACE_TRANSACTION: reply with the descriptor
                reply.writeString("com.pelsavio.ztsaClient.IRemoteZtnpService");
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}

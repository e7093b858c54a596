/*
 * Answers a list of named device-information queries. The constructor maps each supported query
 * name to a required access level; execute reads the query names from params, checks each one's
 * level with the DalvavanServer instance, then calls the DeviceInfoManager getter named "get" plus
 * the query through reflection. Non-null results go into a response Bundle under the query name,
 * wrapped as "QueryResponses". A missing query index or an Error other than EPERM from a getter
 * aborts the whole command, while failures of other kinds are logged and that query is left out.
 */
package commands;

import android.content.Context;
import android.os.Bundle;

import buffers.BufferSizes;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.dalvavan.server.foundation.BundleUtils;
import com.pelsavio.dalvavan.server.foundation.Error;
import com.pelsavio.dalvavan.server.foundation.POSIXError;
import com.pelsavio.dalvavan.server.mdm.DeviceInfoManager;
import com.pelsavio.dalvavan.server.remote.DalvavanServer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class DeviceInfoCommand implements CommandHandler {

    private static final String TAG = "Dalvavan.DeviceInformation";
    /**
     * Keys are the supported query names and values the access level that hasAccessRight must
     * grant; a name absent here is refused.
     */
    public Hashtable<String, Integer> queryPermissions;

    /**
     * Registers 36 names: small level for device, storage, battery and modem data, medium for SIM,
     * carrier, roaming and MAC data, large for agent, pattern and engine versions. Each key is
     * also a getter suffix, e.g. "BatteryLevel" leads to getBatteryLevel.
     */
    public DeviceInfoCommand() {
        queryPermissions = new Hashtable<String, Integer>();
        queryPermissions.put("DeviceName", BufferSizes.smallBuffer);
        queryPermissions.put("OSVersion", BufferSizes.smallBuffer);
        queryPermissions.put("BuildVersion", BufferSizes.smallBuffer);
        queryPermissions.put("ModelName", BufferSizes.smallBuffer);
        queryPermissions.put("Model", BufferSizes.smallBuffer);
        queryPermissions.put("ProductName", BufferSizes.smallBuffer);
        queryPermissions.put("SerialNumber", BufferSizes.smallBuffer);
        queryPermissions.put("DeviceCapacity", BufferSizes.smallBuffer);
        queryPermissions.put("AvailableDeviceCapacity", BufferSizes.smallBuffer);
        queryPermissions.put("ExternalDeviceCapacity", BufferSizes.smallBuffer);
        queryPermissions.put("ExternalAvailableDeviceCapacity", BufferSizes.smallBuffer);
        queryPermissions.put("BatteryLevel", BufferSizes.smallBuffer);
        queryPermissions.put("CellularTechnology", BufferSizes.smallBuffer);
        queryPermissions.put("IMEI", BufferSizes.smallBuffer);
        queryPermissions.put("MEID", BufferSizes.smallBuffer);
        queryPermissions.put("ModemFirmwareVersion", BufferSizes.smallBuffer);
        queryPermissions.put("ICCID", BufferSizes.mediumBuffer);
        queryPermissions.put("BluetoothMAC", BufferSizes.mediumBuffer);
        queryPermissions.put("WiFiMAC", BufferSizes.mediumBuffer);
        queryPermissions.put("CurrentCarrierNetwork", BufferSizes.mediumBuffer);
        queryPermissions.put("SIMCarrierNetwork", BufferSizes.mediumBuffer);
        queryPermissions.put("SubscriberCarrierNetwork", BufferSizes.mediumBuffer);
        queryPermissions.put("CarrierSettingsVersion", BufferSizes.mediumBuffer);
        queryPermissions.put("PhoneNumber", BufferSizes.mediumBuffer);
        queryPermissions.put("VoiceRoamingEnabled", BufferSizes.mediumBuffer);
        queryPermissions.put("DataRoamingEnabled", BufferSizes.mediumBuffer);
        queryPermissions.put("isRoaming", BufferSizes.mediumBuffer);
        queryPermissions.put("SubscriberMCC", BufferSizes.mediumBuffer);
        queryPermissions.put("SubscriberMNC", BufferSizes.mediumBuffer);
        queryPermissions.put("SIMMCC", BufferSizes.mediumBuffer);
        queryPermissions.put("SIMMNC", BufferSizes.mediumBuffer);
        queryPermissions.put("CurrentMCC", BufferSizes.mediumBuffer);
        queryPermissions.put("CurrentMNC", BufferSizes.mediumBuffer);
        queryPermissions.put("AgentVersion", BufferSizes.largeBuffer);
        queryPermissions.put("PatternVersion", BufferSizes.largeBuffer);
        queryPermissions.put("EngineVersion", BufferSizes.largeBuffer);
    }

    @Override
    public Bundle execute(Context context, String serialNumber, Bundle params) throws Error {
        Log.error(TAG, "execute");
        Bundle response = new Bundle();
        // Queries is used as a list: keys "0", "1", ... each hold one query name string.
        Bundle queries = params.getBundle("Queries");
        if (queries == null) {
            throw POSIXError.EINVAL;
        }
        DalvavanServer weblockIn = DalvavanServer.getInstance(context);
        DeviceInfoManager m = DeviceInfoManager.get(context);
        // The loop needs keys 0 to n-1 with no gaps; with keys "0" and "2", n is 2, "1" is not
        // found and EINVAL is thrown, discarding the answer already built for "0".
        int n = queries.size();
        for (int i = 0; i < n; i++) {
                String q = queries.getString(String.valueOf(i));
                if (q == null) {
                    Log.error(TAG, "Queries element " + i + " not found");
                    throw POSIXError.EINVAL;
                }
                try {
                    Integer accessRight = queryPermissions.get(q);
                    // Both an unknown name (no entry) and a level the server does not grant end in
                    // EPERM.
                    if (accessRight == null || !weblockIn.hasAccessRight(accessRight)) {
                        throw POSIXError.EPERM;
                    }
                    // Each query is answered by the DeviceInfoManager getter of the same name
                    String methodName = "get" + q;
                    // Only a public no-argument getter matches; if none exists,
                    // NoSuchMethodException is caught below and the query is only logged.
                    Method method = m.getClass().getMethod(methodName);
                    Object obj = method.invoke(m);
                    Log.error(TAG, methodName + ", ret: " + obj);
                    // A null result leaves the key out of the response instead of storing null.
                    if (obj != null) {
                        BundleUtils.putValue(response, q, obj);
                    }
                } catch (InvocationTargetException e) {
                    // Unwraps the exception the getter itself threw, since invoke wraps it.
                    Throwable t = e.getTargetException();
                    if (t instanceof Error) {
                        // A getter refusing with the shared EPERM instance is skipped silently,
                        // like an unpermitted query.
                        if (t.equals(POSIXError.EPERM)) {
                            // Do nothing
                        } else {
                            // Any other Error from a getter stops the loop and propagates, so no
                            // partial response is returned.
                            throw (Error) t;
                        }
                    } else {
                        Log.error(TAG, "Could not retrieve information for query " + q);
                    }
                } catch (Exception e) {
                    Log.error(TAG, "Could not retrieve information for query " + q);
                }
        }
        Bundle result = new Bundle();
        result.putBundle("QueryResponses", response);
        return result;
    }
}

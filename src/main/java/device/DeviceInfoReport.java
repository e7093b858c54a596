/*
 * Fills a caller-owned list with device description lines, each written as "Label = value\r\n".
 * Hardware and OS fields come from Build and the rest from the provider returned by
 * LogCollectionController. Nothing happens until a context is set.
 */
package device;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

import support.LogCollectionController;

public abstract class DeviceInfoReport {
    public Context context;
    public boolean enabled = false;

    public void collectInfo(ArrayList<String> deviceInfoBuffer){
        if (context!=null){
            try {
                // Locking the buffer keeps other code that locks it from seeing a half-filled
                // list. Clearing it first makes each call replace the previous contents.
                synchronized (deviceInfoBuffer) {
                    int numBuffer = deviceInfoBuffer.size();
                    if(numBuffer > 0) {
                        deviceInfoBuffer.clear();
                    }

                    //save the device manufacturer
                    String savedManufacturer = "MANUFACTURER = " + Build.MANUFACTURER + "\r\n";
                    //save the device model
                    String savedDeviceModel = "Device Model = " + Build.MODEL + "\r\n";
                    //save the OS Version
                    String savedOSVersion = "OS version = " + Build.VERSION.RELEASE + "\r\n";
                    //save the Android SDK
                    String savedSDK = "Android SDK = " + Build.VERSION.SDK_INT + "\r\n";
                    //save the package name
                    String savedPackageName = "Package Name = " + context.getPackageName() + "\r\n";
                    // Each label is written with the value of the provider call on its own line;
                    // for example, "Package Version = " carries getRegion(context) and "PID = "
                    // carries getSerial(context).
                    String savedPackageVersion = "Package Version = " + LogCollectionController.getProvider().getRegion(context) + "\r\n";
                    String savedPID = "PID = " + LogCollectionController.getProvider().getSerial(context) + "\r\n";
                    String savedVID = "VID = " + LogCollectionController.getProvider().getDeviceName(context) + "\r\n";
                    String savedUID = "UID = " + LogCollectionController.getProvider().getNetworkType(context) + "\r\n";
                    String savedUser = "User = " + LogCollectionController.getProvider().getPhoneNumber(context) + "\r\n";
                    // The operator name is added as is, with no label or line ending, and only
                    // when it is not null.
                    String savedOthers = LogCollectionController.getProvider().getOperatorName(context);

                    deviceInfoBuffer.add(savedManufacturer);
                    deviceInfoBuffer.add(savedDeviceModel);
                    deviceInfoBuffer.add(savedOSVersion);
                    deviceInfoBuffer.add(savedSDK);
                    deviceInfoBuffer.add(savedPackageName);
                    deviceInfoBuffer.add(savedPackageVersion);
                    deviceInfoBuffer.add(savedPID);
                    deviceInfoBuffer.add(savedVID);
                    deviceInfoBuffer.add(savedUID);
                    deviceInfoBuffer.add(savedUser);
                    if (savedOthers != null) {
                        deviceInfoBuffer.add(savedOthers);
                    }
                }
            } catch (Exception e) {
                // A failure after the clear leaves the buffer empty or partly filled, and the
                // caller is not told.
                e.printStackTrace();
            }
        }
    }

    public Context getContext(){
        return context;
    }

    public void setContext(Context context){
        this.context = context;
    }

}

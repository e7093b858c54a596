/*
 * Reads compliance settings from a policy bundle into public fields and, on removal, turns off the
 * storage-encryption requirement. install only stores values in fields: missing booleans become
 * false and missing strings null. uninstall needs an active device admin, throws POSIXError.EACCES
 * otherwise, then calls DevicePolicyManager.setStorageEncryption with false for the admin
 * component. Both calls return null.
 */
package app.policy;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Bundle;

import com.pelsavio.dalvavan.server.foundation.Error;
import com.pelsavio.dalvavan.server.foundation.POSIXError;

import app.manager.ProfileManager;

public class CompliancePolicy implements PolicyHandler {
    public final Context context;
    public boolean jailbroken = false;
    public boolean violateEncryption = false ;
    public boolean androidVersionCheck=false;
    public String androidVersionOp=null;
    public String androidVersionValue=null;

    public CompliancePolicy(Context context){
        this.context = context;
    }

    @Override
    public Bundle uninstall(Bundle args) throws Error {
        ProfileManager pm = ProfileManager.getInstance(context);
        // Checked first because DevicePolicyManager calls with the admin component need that admin
        // to be active.
        if(!pm.isDeviceAdminActive()) {
            throw POSIXError.EACCES;
        }

        final DevicePolicyManager dpm = pm.getDevicePolicyManager();
        dpm.setStorageEncryption(pm.getAdminComponent(),false);
        //ToDO: how about disable jail-broken?
        return null;
    }

    @Override
    public Bundle install(Bundle args) throws Error {
        parseBundle(args);
        return null;
    }

    /**
     * Each call overwrites all five fields, so values from an earlier bundle do not survive a
     * bundle that lacks the keys.
     */
    public void parseBundle(Bundle args){
        jailbroken = args.getBoolean("compliance_jb_root",false);
        violateEncryption = args.getBoolean("compliance_violate_encryption",false);
        androidVersionCheck = args.getBoolean("compliance_android_version",false);
        androidVersionOp = args.getString("compliance_android_version_op");
        androidVersionValue = args.getString("compliance_android_version_value");
    }
}

/*
 * Applies the web threat protection part of a policy bundle. Unless DeviceSettings reports WTP as
 * managed locally, the enabled flag, protection level and block-untested setting come from the
 * bundle and go to ProtectionModules.settings. A missing level throws POSIXError.EINVAL before any
 * setting is written. The block and approved lists are applied in every case that does not throw,
 * even when WTP is managed locally.
 */
package app.policy;

import android.content.Context;
import android.os.Bundle;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.dalvavan.server.foundation.Error;
import com.pelsavio.dalvavan.server.foundation.POSIXError;

import protection.ProtectionModules;
import app.upload.DeviceSettings;

public class WtpPolicy implements PolicyHandler {
    public final Context context;
    public boolean serverEnabled = true;
    public int protectLevel = -1;
    public int blockNonTested = 0;
    public String blockList;
    public String approvedList;

    public WtpPolicy(Context context){
        this.context = context;
    }

    @Override
    public Bundle uninstall(Bundle args) throws Error {
        return null;
    }

    @Override
    public Bundle install(Bundle args) throws Error {
        Log.info(TAG, "Install WTP policy-- begin!!!");
        applyWtpPolicy(args);
        return null;
    }

    public void applyWtpPolicy(Bundle args) throws Error {
        if (!DeviceSettings.isWtpManagedLocally()) {
            // A missing enabled key gives false and a missing block-untested key gives 0.
            serverEnabled = args.getBoolean("WTPServerEnabled", false);
            protectLevel  = args.getInt("WTPServerProtectLevel", -1);
            blockNonTested = args.getInt("WTPServerBlockNonTestedWebsite", 0);
            // -1 is the default above, so it means the bundle had no protect level; throwing here
            // also skips the lists below.
            if(protectLevel == -1){
                throw POSIXError.EINVAL;
            }
            ProtectionModules.settings.setWtpEnabled(serverEnabled);
            ProtectionModules.settings.setWtpProtectLevel(protectLevel);
            ProtectionModules.settings.setWtpBlockUntested(blockNonTested);
        }

        // Missing list keys give null, and both values are still passed on together.
        blockList = args.getString("WTPServerBlockList");
        approvedList = args.getString("WTPServerApprovedList");
        ProtectionModules.settings.setWtpLists(blockList, approvedList);
    }

    private static final String TAG = "WTPPolicy";
}

/*
 * Installs and removes configuration profiles: a root bundle carries an identifier and a
 * PayloadContent bundle of numbered payloads, each routed by its PayloadType to a registered
 * policy handler. Installed roots are kept in a preference store under "profile." plus the id,
 * with the set of installed ids under "profiles", so a later removal can replay the stored
 * payloads through each handler's uninstall. Reinstalling an id first removes the earlier copy.
 * Per-payload failures are collected into a returned bundle instead of stopping the whole
 * operation. The device admin component and DevicePolicyManager used by the policies are also
 * exposed here.
 */
package app.manager;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.dalvavan.server.foundation.Error;
import com.pelsavio.dalvavan.server.foundation.POSIXError;
import com.pelsavio.dalvavan.server.foundation.PreferenceStore;
import com.pelsavio.dalvavan.server.foundation.BundleSerializer;
import com.pelsavio.dalvavan.server.remote.DalvavanServer;

import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import app.policy.CompliancePolicy;
import app.policy.PasscodePolicy;
import app.policy.PolicyHandler;
import app.policy.DalvavanPolicy;
import app.policy.WtpPolicy;
import app.upload.DeviceSettings;
import profile.ProfileParser;

public class ProfileManager
{
    public static volatile ProfileManager INSTANCE;

    /**
     * Static, yet set by the constructor, so it is null until a ProfileManager has been built and
     * is replaced by each new instance.
     */
    public static PreferenceStore profileStore;

    public final Context context;

    public final DalvavanServer server;

    /**
     * Maps a payload's PayloadType string to the handler that installs and uninstalls it.
     */
    public final Hashtable<String, PolicyHandler> handlers = new Hashtable<>();

    public final ComponentName adminComponent;

    public final DevicePolicyManager devicePolicyManager;

    public ProfileManager(Context context)
    {
        this.context = context;
        profileStore = new PreferenceStore(context, "ProfileManager");
        server = DalvavanServer.getInstance(context);
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, DeviceSettings.getReceiverClassName());
        registerHandlers();
    }

    /**
     * Only the first call's context is used; later callers receive the existing instance.
     */
    public static ProfileManager getInstance(Context context)
    {
        if (INSTANCE == null)
        {
            synchronized (ProfileManager.class)
            {
                if (INSTANCE == null)
                {
                    INSTANCE = new ProfileManager(context);
                }
            }
        }

        return INSTANCE;
    }

    public Set<String> getInstalledProfileIds()
    {
        return profileStore.getStringSet("profiles", new HashSet<>());
    }

    public ComponentName getAdminComponent()
    {
        return adminComponent;
    }

    public DevicePolicyManager getDevicePolicyManager()
    {
        return devicePolicyManager;
    }

    /**
     * Hashtable rejects a null key, so a payload without a PayloadType makes this throw
     * NullPointerException rather than return null.
     */
    public PolicyHandler findHandler(String payloadId)
    {
        return handlers.get(payloadId);
    }

    public Bundle loadProfile(final String profileId)
    {
        return profileStore.getBundle("profile." + profileId);
    }

    public boolean isInstalled(String profileId)
    {
        return getInstalledProfileIds().contains(profileId);
    }

    public Bundle applyPayload(String payloadId, final Bundle payload) throws Error
    {
        PolicyHandler handler = findHandler(payloadId);
        if (handler == null)
        {
            throw POSIXError.ENOSYS;
        }

        return handler.install(payload);
    }

    /**
     * root must hold a PayloadIdentifier and a PayloadContent bundle, since content.size() is
     * called on the latter. The root is saved before any payload is applied, and a failed save is
     * only printed, so the payloads still apply.
     */
    public Bundle installProfile(final Bundle root) throws Error
    {
        Log.debug("DalvavanProfileManager", "installProfile: \n" + root);
        if (root == null)
        {
            throw POSIXError.EINVAL;
        }

        final String profileId = root.getString("PayloadIdentifier");
        if (profileId == null)
        {
            throw POSIXError.EINVAL;
        }

        // Replacing an earlier install uninstalls its stored payloads first; the error bundle that
        // removal returns is discarded.
        if (isInstalled(profileId))
        {
            removeProfile(profileId);
        }

        try
        {
            saveProfile(profileId, root);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        Bundle clean = new Bundle();
        final Bundle content = root.getBundle("PayloadContent");
        // Payloads are read under keys "0" to size-1, so keys must be contiguous: with only "0"
        // and "2", size is 2 and payload "2" is never visited. Entries that are not bundles are
        // skipped.
        for (int i = 0; i < content.size(); i++)
        {
            Bundle temp = content.getBundle(Integer.toString(i));
            if (temp == null)
            {
                continue;
            }

            final String payloadId = temp.getString("PayloadType");
            Log.info("DalvavanProfileManager", "payloadType " + i + ": " + payloadId);

            try
            {
                // The handler's returned bundle is discarded; only thrown Error values reach the
                // result.
                applyPayload(payloadId, temp);
            }
            catch (Error error)
            {
                // Errors get dense keys: if payloads "0" and "2" fail, clean holds their error
                // bundles under "0" and "1". An empty result means no handler threw an Error.
                clean.putBundle(Integer.toString(clean.size()), error.toBundle());
            }
        }

        return clean;
    }

    public Bundle installProfileById(final String profileId) throws Error
    {
        Bundle root;
        try
        {
            // Reads the stored profile text for the id and parses it into a root bundle; a read or
            // instantiation failure is reported as EINVAL.
            root = BundleSerializer.deserialize(Bundle.class, ProfileParser.getInstance(context).getProfileText(profileId));
        }
        catch (IOException e)
        {
            throw POSIXError.EINVAL;
        }
        catch (InstantiationException e)
        {
            throw POSIXError.EINVAL;
        }

        return installProfile(root);
    }

    public boolean isDeviceAdminActive()
    {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    public boolean isProtectionEnabled()
    {
        boolean isAntitheftEnabled = DeviceSettings.isAntitheftEnabled(context);
        boolean isDeviceAdminAndTermOfUseEnable = DeviceSettings.isTermOfUseEnabled();

        Log.debug("DalvavanProfileManager", "isDeviceAdminAndTermOfUseEnabled = " + isDeviceAdminAndTermOfUseEnable + ", isAntitheftEnabled = " + isAntitheftEnabled);
        // Protection counts as enabled only when both settings are on.
        return isDeviceAdminAndTermOfUseEnable && isAntitheftEnabled;
    }

    public void registerHandler(String payloadId, PolicyHandler handler)
    {
        handlers.put(payloadId, handler);
    }

    public void registerHandlers()
    {
        // This payload has no policy class: install makes its contents the server configuration
        // and uninstall clears that configuration.
        registerHandler("com.apple.mdm", new PolicyHandler()
        {
            @Override
            public Bundle uninstall(Bundle payload) throws Error
            {
                getServer(ProfileManager.this).removeConfiguration();
                return null;
            }

            @Override
            public Bundle install(Bundle payload) throws Error
            {
                getServer(ProfileManager.this).setConfiguration(payload);
                return null;
            }
        });

        registerHandler("com.apple.mobiledevice.passwordpolicy", new PasscodePolicy(context));
        registerHandler("com.trend.policy.android.wtp", new WtpPolicy(context));
        registerHandler("com.trend.compliance.managed", new CompliancePolicy(context));
        registerHandler("com.trend.policy.android", new DalvavanPolicy(context));
    }

    public Bundle removePayload(String payloadId, final Bundle payload) throws Error
    {
        PolicyHandler handler = findHandler(payloadId);
        if (handler == null)
        {
            throw POSIXError.ENOSYS;
        }

        return handler.uninstall(payload);
    }

    /**
     * Any exception from removeActiveAdmin is printed and ignored, so callers get no sign of
     * failure.
     */
    public void removeDeviceAdmin()
    {
        try
        {
            this.devicePolicyManager.removeActiveAdmin(adminComponent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public Bundle removeProfile(final String profileId) throws Error
    {
        // A null or empty stored root means the id is not installed and null is returned; an
        // installed profile returns an error bundle, possibly empty.
        Bundle root = loadProfile(profileId);
        if (root != null && !root.isEmpty())
        {
            Bundle clean = new Bundle();
            Log.verbose("DalvavanProfileManager", "removeProfile root :\n" + root);

            final Bundle content = root.getBundle("PayloadContent");
            Log.debug("DalvavanProfileManager", "removeProfile payloadContent :\n" + content);
            for (int i = 0; i < content.size(); i++)
            {
                Bundle payload = content.getBundle(Integer.toString(i));
                Log.warn("DalvavanProfileManager", "payload " + i + ": " + payload);
                if (payload == null)
                {
                    continue;
                }

                final String payloadId = payload.getString("PayloadType");
                Log.info("DalvavanProfileManager", "payloadType " + i + ": " + payloadId);
                try
                {
                    removePayload(payloadId, payload);
                }
                catch (Error error)
                {
                    clean.putBundle(Integer.toString(clean.size()), error.toBundle());
                }
            }

            // The profile is dropped from the store even when some uninstalls failed, so those
            // failures surface only through clean.
            try
            {
                saveProfile(profileId, null);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return clean;
        }

        return null;
    }

    public void saveProfile(final String profileId, final Bundle root) throws IOException
    {
        // Example: with profiles {A}, saving B with a root gives {A, B}; saving A with null gives
        // {B} and stores null under "profile.A".
        Set<String> profileIds = getInstalledProfileIds();
        if (root != null)
        {
            profileIds.add(profileId);
        }
        else
        {
            profileIds.remove(profileId);
        }

        profileStore.putBundle("profile." + profileId, root);
        profileStore.putStringSet("profiles", profileIds);
    }

    /**
     * Static accessor the anonymous MDM handler uses to reach the enclosing instance's server.
     */
    public static DalvavanServer getServer(ProfileManager manager)
    {
        return manager.server;
    }
}

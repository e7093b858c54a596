/*
 * Works out and remembers how strongly an app manages the device, as one of four ranked modes.
 * init scans the manager package list, asks DevicePolicyManager about each package, and stores the
 * first package at profile-owner level or higher along with its mode. The mode is persisted as an
 * ordinal in PreferenceStore. setMode only raises it, so this class never lowers the stored level.
 * The other getters read that ordinal back.
 */
package com.pelsavio.unified.helpers

import android.app.admin.DevicePolicyManager
import android.content.Context
import com.pelsavio.android.base.util.Log
import com.pelsavio.unified.helpers.MdmHelper.Mode.DeviceAdmin
import com.pelsavio.unified.helpers.MdmHelper.Mode.DeviceOwner
import com.pelsavio.unified.helpers.MdmHelper.Mode.None
import com.pelsavio.unified.helpers.MdmHelper.Mode.ProfileOwner
import app.zenderen.AppListUtil
import app.zenderen.PackageUtil
import app.zenderen.UserUtil

open class MdmHelper {
    /**
     * Declaration order matters because comparisons and the stored ordinal rely on None <
     * DeviceAdmin < ProfileOwner < DeviceOwner.
     */
    enum class Mode {
        None,
        DeviceAdmin,
        ProfileOwner,
        DeviceOwner
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }

    companion object ModeManager {
        private const val LOG_TAG = "MdmHelper"

        fun init(context: Context) {
            Log.warn(LOG_TAG, "UserId: ${UserUtil.getUserId()}")

            val context = context.applicationContext
            var mode: Mode = None
            val managerPkgList = AppListUtil.getManagerPackages(context, true)

            for (pkgName in managerPkgList) {
                mode = getModeForPackage(context, pkgName)
                // Device admins are skipped, and the loop stops at the first owner package, so
                // later packages are not examined.
                if (mode >= ProfileOwner) {
                    storedId = pkgName
                    // storedId is overwritten even when setMode keeps a higher mode that is
                    // already stored.
                    setMode(mode)
                    break
                }
            }
        }

        var storedId: String
            @JvmStatic get() = PreferenceStore.getMdmProvider()
            set(value) {
                PreferenceStore.setMdmProvider(value)
            }

        @JvmStatic
        fun getVersionCode(context: Context, pkgName: String?): Long {
            var versionCode: Long = 0
            try {
                // A null or empty name returns 0 without querying the package manager, and a
                // failed lookup also leaves 0.
                if (null == pkgName || pkgName!!.isEmpty()) {
                    return 0
                }

                val packageInfo =
                    context.packageManager.getPackageInfo(pkgName, 0)
                versionCode = AppListUtil.getVersionCode(packageInfo)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return versionCode
        }

        @JvmStatic
        @get:Synchronized
        val mode: Mode
            get() {
                val index = PreferenceStore.getMdmMode()
                val modes = Mode.values()
                // An out-of-range stored index, such as -1 or 4, falls back to None.
                return if (index in modes.indices) {
                    modes[index]
                } else {
                    None
                }
            }

        fun getModeForPackage(context: Context, pkgName: String): Mode {
            try {
                val context = context.applicationContext
                val mdm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                if (PackageUtil.isPackageInstalled(context, pkgName).not()) {
                    return None
                }

                // Checks run from strongest to weakest, so a device owner is reported only as
                // DeviceOwner.
                if (mdm.isDeviceOwnerApp(pkgName)) {
                    Log.warn(LOG_TAG, "$pkgName is the device owner")
                    return DeviceOwner
                }

                if (mdm.isProfileOwnerApp(pkgName)) {
                    Log.warn(LOG_TAG, "$pkgName is the profile owner")
                    return ProfileOwner
                }

                if (AppListUtil.isActiveAdmin(context, pkgName)) {
                    Log.warn(LOG_TAG, "$pkgName is an active device admin")
                    return DeviceAdmin
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            return None
        }

        @JvmStatic
        @get:Synchronized
        val hasManagementPrivileges: Boolean
            get() {
                val mode = PreferenceStore.getMdmMode()
                // This compares the raw ordinal, so ProfileOwner (2) and DeviceOwner (3) qualify,
                // and so does any stored index above 3, which mode would treat as None.
                return mode >= ProfileOwner.ordinal
            }

        @JvmStatic
        @get:Synchronized
        val isManagedUser: Boolean
            get() {
                val userId = UserUtil.getUserId()
                Log.warn(LOG_TAG, "UserId: $userId")
                val mode: Mode = this.mode
                // Any non-zero user id counts as managed, even when the mode is None.
                return mode == ProfileOwner || userId > 0
            }

        @JvmStatic
        @Synchronized
        fun setMode(mode: Mode) {
            val currentMode = this.mode
            // Only upgrades are applied, so setting DeviceAdmin while ProfileOwner is stored
            // changes nothing.
            if (currentMode < mode) {
                PreferenceStore.setMdmMode(mode.ordinal)
                Log.info(LOG_TAG, "set mdm mode: $mode")
            }
        }
    }
}

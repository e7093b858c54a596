package com.pelsavio.entsecurity.saas

import app.about.AppInfo
import app.core.AppPrefs
import com.pelsavio.android.base.util.Log
import com.pelsavio.entsecurity.saas.ztsa.ZtsaHelper
import com.pelsavio.entsecurity.saas.ztsa.ZtsaPreferences
import com.pelsavio.unified.helpers.PreferenceStore
import com.pelsavio.unified.helpers.StringHelper
import mdm.TokenValidator

object SaaSConst : AppInfo() {
    // A trailing slash is dropped when the value is set
    @JvmStatic
    var baseUrl: String? = null
        set(value) {
            field = value
            if (value?.endsWith("/") == true) {
                field = field!!.substring(0, field!!.length - 1)
            }
        }

    enum class ZTSA_MODE {
        Auto, // Auto detect
        Enabled, // Enabled with device enrolled
        Disabled,
        EnabledWithoutEnrolledUser // Enabled without an enrolled user
    }

    // Saved ztsa mode and the mode from the last auto check
    @JvmField
    var savedMode = ZTSA_MODE.Auto
    var currentMode = ZTSA_MODE.Auto

    @JvmStatic
    fun checkZtsaAutoMode() {
        // current mode
        var first = ZtsaPreferences.getZtsaMode()
        Log.debug("checkZtsaAutoMode, current: $first")

        // Only Auto triggers detection; any explicit mode set in preferences is left untouched.
        if (ZTSA_MODE.Auto == first) {
            ZtsaHelper.applyDefaultSettings()

            // Check again
            first = ZtsaPreferences.getZtsaMode()
            if (ZTSA_MODE.Auto == first) {
                // check Intune mode
                val second = TokenValidator.getMdmMode(AppInfo.appContext)
                Log.info("IntuneMode: $second")
                // Any managed MDM mode maps to Enabled, everything else to Disabled;
                // EnabledWithoutEnrolledUser is never chosen here.
                val updatedMode =
                    if (TokenValidator.isManagedMode(second)) ZTSA_MODE.Enabled else ZTSA_MODE.Disabled
                currentMode = updatedMode
                savedMode = updatedMode

                // Persisting the detected mode means later calls read Enabled or Disabled and skip
                // detection.
                ZtsaPreferences.setZtsaMode(updatedMode)

                Log.info("checkZtsaAutoMode, checked: $currentMode")
            }
        }
    }

    @JvmStatic
    fun isFeatureEnabled(): Boolean {
        return isEnabledFor(AppPrefs.getToken())
    }

    @JvmStatic
    fun isFeatureEnabledAlt(): Boolean {
        return isEnabledFor(AppPrefs.getMdmInitToken())
    }

    @JvmStatic
    fun isEnabledFor(token: String?): Boolean {
        // Release mode enables the feature regardless of EULA state or token.
        return AppInfo.releaseMode || (PreferenceStore.isEulaAccepted() && StringHelper.isTokenValid(token))
    }

    @JvmStatic
    @Synchronized
    fun isZtsaMode(): Boolean {
        // Preferences are read only while both fields are still Auto, so once detection has run
        // the cached values are used without another read.
        if (ZTSA_MODE.Auto == savedMode && ZTSA_MODE.Auto == currentMode) {
            // query saved mode from ZtsaPreferences
            savedMode = ZtsaPreferences.getZtsaMode()
        }
        Log.info("isZtsaMode, saved: $savedMode")

        if (savedMode == ZTSA_MODE.Auto) {
            // If the saved mode is Auto but currentMode already differs, detection already ran in
            // this process and its result is reused.
            if (currentMode == savedMode) {
                // check and query ztsa mode
                checkZtsaAutoMode()
            }

            return ZTSA_MODE.Enabled == currentMode || ZTSA_MODE.EnabledWithoutEnrolledUser == currentMode
        } else {
            return ZTSA_MODE.Enabled == savedMode || ZTSA_MODE.EnabledWithoutEnrolledUser == savedMode
        }
    }
}

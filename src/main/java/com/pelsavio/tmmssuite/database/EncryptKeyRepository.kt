/*
 * Loads seven secret values from the encrypted-key database into static fields that every instance
 * of the repository shares. A call to loadKeys reads each value through getValueByKey and passes
 * it to the matching setter, and the two WTP values are first run through
 * CertificateEncoder.decode to turn them into byte arrays. The static getters only return these
 * fields as they stand. So they give null until loadKeys has run, and each later load overwrites
 * the values in place.
 */
package com.pelsavio.tmmssuite.database

import app.zenderen.CertificateEncoder

class EncryptKeyRepository {
    /**
     * Every lookup goes through the same lazily built database instance. A key whose query fails
     * still reaches its setter with the fallback value, so this method does not throw on a failed
     * lookup.
     */
    fun loadKeys() {
        setDeviceAdminPassword(EncryptKeyDatabase.getInstance().getValueByKey("DeviceAdmin_password"))
        setPreferenceHelperKey(EncryptKeyDatabase.getInstance().getValueByKey("PreferenceHelper_key"))
        setSharedFileControlKey(EncryptKeyDatabase.getInstance().getValueByKey("SharedFileControl_key"))
        setAboutPageActivityKey(EncryptKeyDatabase.getInstance().getValueByKey("AboutPageActivity_key"))
        setTmmsAesEncryptionKey(
            EncryptKeyDatabase.getInstance().getValueByKey("TMMSAesEncryption_key")
        )
        // Decoding happens before storage, so the getters for the two WTP keys return bytes rather
        // than the stored text.
        setWtpTmufDesKey(
            CertificateEncoder.decode(
                EncryptKeyDatabase.getInstance()
                    .getValueByKey("WtpTmufEncryption_desKey")
            )
        )
        setWtpTmufAesKey(
            CertificateEncoder.decode(
                EncryptKeyDatabase.getInstance()
                    .getValueByKey("WtpTmufEncryption_aesKey")
            )
        )
    }

    companion object {
        /**
         * These fields live in the companion object, so they are static and are read and written
         * with no synchronisation.
         */
        private var deviceAdminPassword: String? = null
        private var preferenceHelperKey: String? = null
        private var sharedFileControlKey: String? = null
        private var aboutPageActivityKey: String? = null
        private var tmmsAesEncryptionKey: String? = null
        private var wtpTmufDesKey: ByteArray? = null
        private var wtpTmufAesKey: ByteArray? = null
        /**
         * This lazy instance is the shared repository that Java callers reach through getInstance.
         */
        private val instance: Lazy<EncryptKeyRepository> = lazy { EncryptKeyRepository() }

        @JvmStatic
        @JvmName("getInstance")
        fun getInstance(): EncryptKeyRepository {
            return instance.value
        }

        /**
         * Gives null until loadKeys has run.
         */
        @JvmStatic
        fun getTmmsAesEncryptionKey(): String? = tmmsAesEncryptionKey

        @JvmStatic
        fun getWtpTmufDesKey(): ByteArray? = wtpTmufDesKey

        @JvmStatic
        fun getWtpTmufAesKey(): ByteArray? = wtpTmufAesKey

        fun setDeviceAdminPassword(deviceAdminPassword: String) {
            Companion.deviceAdminPassword = deviceAdminPassword
        }

        fun setPreferenceHelperKey(preferenceHelperKey: String) {
            Companion.preferenceHelperKey = preferenceHelperKey
        }

        fun setSharedFileControlKey(sharedFileControlKey: String) {
            Companion.sharedFileControlKey = sharedFileControlKey
        }

        fun setAboutPageActivityKey(aboutPageActivityKey: String) {
            Companion.aboutPageActivityKey = aboutPageActivityKey
        }

        fun setTmmsAesEncryptionKey(tmmsAesEncryptionKey: String) {
            Companion.tmmsAesEncryptionKey = tmmsAesEncryptionKey
        }

        fun setWtpTmufDesKey(wtpTmufDesKey: ByteArray) {
            Companion.wtpTmufDesKey = wtpTmufDesKey
        }

        fun setWtpTmufAesKey(wtpTmufAesKey: ByteArray) {
            Companion.wtpTmufAesKey = wtpTmufAesKey
        }

    }
}

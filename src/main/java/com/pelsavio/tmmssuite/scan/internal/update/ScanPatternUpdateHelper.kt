/*
 * Interprets the integer result of a scan pattern update and checks whether an automatic update
 * can run. The result helpers share one set of codes: 1 and 4 count as success, 100 stops retries
 * without counting as success, and unlisted codes are treated as non-fatal.
 */
package com.pelsavio.tmmssuite.scan.internal.update

import android.content.Context
import com.pelsavio.tmmssuite.scan.constants.ScanPatternUpdateCode
import com.pelsavio.tmmssuite.scan.internal.Scan
import com.pelsavio.tmmssuite.scan.internal.ScanSettings
import app.zenderen.ConnectionChecker
import java.util.Date

internal object ScanPatternUpdateHelper {

    // Retry unless the update succeeded (1), was not needed (4) or was canceled (100).
    @JvmStatic
    fun shouldRetry(result: Int): Boolean {
        return !(result == 1 || result == 4 || result == 100)
    }

    @JvmStatic
    fun isSuccessOrNoUpdate(result: Int): Boolean {
        // Unlike shouldRetry, this leaves out 100, so a cancel neither retries nor counts as
        // success.
        return result == 1 || result == 4
    }

    @JvmStatic
    fun toUpdateCode(result: Int): ScanPatternUpdateCode {
        // Unlisted codes, for example 2, become NON_FATAL_RESULT.
        return when (result) {
            1 -> {
                ScanPatternUpdateCode.SUCCESS
            }
            4 -> {
                ScanPatternUpdateCode.NO_UPDATE_NEEDED
            }
            5 -> {
                ScanPatternUpdateCode.NETWORK_ERROR
            }
            6 -> {
                ScanPatternUpdateCode.INSUFFICIENT_MEMORY
            }
            100 -> {
                ScanPatternUpdateCode.CANCELED
            }
            else -> {
                ScanPatternUpdateCode.NON_FATAL_RESULT
            }
        }
    }

    @JvmStatic
    fun hasPendingUpdate(context: Context): Boolean {
        val checker = ConnectionChecker(context.applicationContext)
        // With the Wi-Fi-only setting on, a mobile-only connection returns false.
        return if (ScanSettings.isAutoUpdateNeedsWifi) {
            checker.isWifiConnected()
        } else {
            checker.isConnected
        }
    }

    @JvmStatic
    fun isScanEngineReady(): Boolean {
        // The setting is checked first, so isReady is skipped when auto update is off.
        return ScanSettings.isAutoUpdate && Scan.engineCallback.isReady()
    }

    @JvmStatic
    fun currentTimestamp(): String {
        // Milliseconds since the epoch, as a decimal string.
        return Date().time.toString()
    }
}

/*
 * Holds the three scan result lists for the UI and reloads them on request. refreshList resets a
 * shared counter. For each scan type it either asks ScanManager's scan config for the list,
 * through a callback that bumps the counter and publishes the list, or bumps the counter at once
 * when policy disables that scan. The constructor runs the first load, and calls within 200 ms of
 * the last accepted one are dropped unless forced. Since MutableLiveData.value may only be set on
 * the main thread, refreshList and these callbacks must run there.
 */
package com.pelsavio.entsecurity.common.scanner

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.db.PrivacyEntry
import app.db.RepackEntry
import app.db.VirusEntry
import com.pelsavio.android.base.util.Log
import com.pelsavio.unified.helpers.TimeUtils
import agent.core.AppSettings
import functions.Callback

class ScanResultViewModel : ViewModel() {
    private val tag = "ScanResultViewModel"
    private val loadCount = MutableLiveData(0)
    private var lastRefreshTime: Long = 0

    // True once all three result lists have been delivered
    val isReady get() = loadCount.value!! >= 3

    val items = MutableLiveData<List<VirusEntry>>()
    val entries = MutableLiveData<List<PrivacyEntry>>()
    val summaries = MutableLiveData<List<RepackEntry>>()

    init {
        refreshList("init", false)
    }

    fun refreshList(reason: String, force: Boolean): Boolean {
        Log.warn(tag, "refreshList for $reason")

        val loadTime = TimeUtils.now()
        // For example, a call at 1000 after one accepted at 900 differs by 100, which is below
        // 200, so it returns false without loading; lastRefreshTime moves only for calls that
        // proceed.
        if (loadTime - lastRefreshTime < 200 && !force) {
            Log.error(tag, "ScanResultViewModel, ignore refreshList for $reason")
            return false
        }
        lastRefreshTime = loadTime

        // Counting restarts here so isReady reflects only this refresh; a disabled scan counts as
        // delivered, so with all three disabled the count is 3 before returning.
        loadCount.value = 0

        if (AppSettings.sPolicyConfig.isVirusScanEnabled()) {
            ScanManager.getScanConfig().loadIgnoreList(callback {
                loadCount.value = loadCount.value!! + 1
                items.value = it
            })
        } else {
            loadCount.value = loadCount.value!! + 1
        }
        if (AppSettings.sPolicyConfig.isRepackScanEnabled()) {
            ScanManager.getScanConfig().loadHistory(callback {
                loadCount.value = loadCount.value!! + 1
                summaries.value = it
            })
        } else {
            loadCount.value = loadCount.value!! + 1
        }
        if (AppSettings.sPolicyConfig.isPrivacyScanEnabled()) {
            ScanManager.getScanConfig().loadThreatsByLevel(ScanManager.getScanSettings().getProtectionLevel(), callback {
                loadCount.value = loadCount.value!! + 1
                entries.value = it
            })
        } else {
            loadCount.value = loadCount.value!! + 1
        }
        return true
    }
}

/** The scan api takes its list callbacks as functions.Callback. */
private fun <T> callback(f: (T) -> Unit) = object : Callback<T, Unit> {
    override fun invoke(arg1: T) = f(arg1)
}

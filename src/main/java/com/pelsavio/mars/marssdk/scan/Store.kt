package com.pelsavio.mars.marssdk.scan

import androidx.lifecycle.LiveData
import app.risk.BlockInfo
import entity.HistoryEntry

/**
 * Block history of web threat protection; HistoryStore is the one implementation.
 */
interface Store {
    fun track(blockedUrl: String, pkgName: String, wtpEntry: BlockInfo)

    fun getEntries(): LiveData<List<HistoryEntry>>
}

/*
 * Implements Store by writing each blocked URL, package and BlockInfo through the repository's
 * schedule calls and by exposing the stored entries as LiveData.
 */
package app.wtp

import androidx.lifecycle.LiveData
import com.pelsavio.mars.marssdk.scan.Store
import app.data.RepositoryFactory
import app.risk.BlockInfo
import app.repository.AppRepository
import entity.HistoryEntry

object HistoryStore : Store {

    /**
     * Built when the object is first used, from WtpSdk's context, in the same way as
     * BwListManager's repository.
     */
    private var historyRepository: AppRepository = RepositoryFactory.create(WtpSdk.getAppContext())

    override fun track(blockedUrl: String, pkgName: String, wtpEntry: BlockInfo) {
        historyRepository.addScheduleFromConfig(blockedUrl, pkgName, wtpEntry)
    }

    override fun getEntries(): LiveData<List<HistoryEntry>> {
        return historyRepository.observeSchedules()
    }

}

/*
 * Implements Logger by forwarding each call on black/white list entries to one AppRepository,
 * keyed by the list type. Membership tests are done in memory by BwListUtils and never touch the
 * repository.
 */
package app.wtp

import androidx.lifecycle.LiveData
import wtpcore.Logger
import app.data.RepositoryFactory
import app.helper.BwListUtils
import app.repository.AppRepository
import entity.BwListEntry

object BwListManager : Logger {

    /**
     * Created when the object is first used, from WtpSdk's context, so WtpSdk must already be
     * usable at that point.
     */
    private val repository: AppRepository = RepositoryFactory.create(WtpSdk.getAppContext())

    override fun getAllLive(type: Int): LiveData<List<BwListEntry>> {
        return repository.observeEntries(type)
    }

    override fun getAllSync(type: Int): List<BwListEntry> {
        return repository.getEntries(type)
    }

    override fun add(url: String, name: String, type: Int) {
        repository.addEntry(url, name, type)
    }

    override fun remove(id: String, type: Int) {
        // The id is passed to the repository as its name key, together with the type.
        repository.removeByNameAndType(id, type)
    }

    override fun update(id: String, type: Int, url: String, name: String) {
        repository.updateRecord(id, type, url, name)
    }

    override fun contains(list: List<BwListEntry>, url: String): Boolean {
        return BwListUtils.containsIgnoreCase(list, url)
    }

}

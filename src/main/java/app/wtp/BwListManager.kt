package app.wtp

import androidx.lifecycle.LiveData
import app.api.Logger
import app.data.RepositoryFactory
import app.helper.BwListUtils
import app.repository.AppRepository
import entity.BwListEntry

object BwListManager : Logger {

    private val repository: AppRepository = RepositoryFactory.create(WtpSdk.getAppContext())

    override fun getAllLive(type: Int): LiveData<List<BwListEntry>> {
        return repository.getBWAll(type)
    }

    override fun getAllSync(type: Int): List<BwListEntry> {
        return repository.getBWAllSync(type)
    }

    override fun add(url: String, name: String, type: Int) {
        repository.add(url, name, type)
    }

    override fun remove(id: String, type: Int) {
        repository.remove(id, type)
    }

    override fun update(id: String, type: Int, url: String, name: String) {
        repository.update(id, type, url, name)
    }

    override fun contains(list: List<BwListEntry>, url: String): Boolean {
        return BwListUtils.containsIgnoreCase(list, url)
    }

}

package wtpcore

import androidx.lifecycle.LiveData
import entity.BwListEntry

/**
 * Allow/block list entries by list type; BwListManager is the one implementation.
 */
interface Logger {
    fun getAllLive(type: Int): LiveData<List<BwListEntry>>

    fun getAllSync(type: Int): List<BwListEntry>

    fun add(url: String, name: String, type: Int)

    fun remove(id: String, type: Int)

    fun update(id: String, type: Int, url: String, name: String)

    fun contains(list: List<BwListEntry>, url: String): Boolean
}

/*
 * Keeps a database-backed list of trusted entries, each keyed by package name, uppercased SHA-256
 * certificate hash and version code, and reached through the DAO. Insert, delete and clear are
 * launched on the IO dispatcher in the app scope and return before the write finishes. Reads and
 * isTrusted run on the caller's thread.
 */
package com.pelsavio.tmmssuite.scan.internal.database.scandb.trust

import androidx.lifecycle.LiveData
import app.db.MdmTrustEntry
import com.pelsavio.android.base.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import scope.AppScope
import java.util.Locale

/**
 * This repository serves the MDM trusted list, and backed by database
 */
class MdmTrustRepository(private val trustDao: MdmApprovedListDao) {

    companion object {

        private var instance: MdmTrustRepository? = null
        private val lock = Any()

        /**
         * One shared instance is created on the first call, and later calls return it and ignore
         * the DAO they pass.
         */
        @Synchronized
        fun getInstance(trustDao: MdmApprovedListDao): MdmTrustRepository {

            if (instance == null) {
                synchronized(lock) {
                    instance =
                        MdmTrustRepository(trustDao)
                }
            }

            return instance!!
        }
    }

    fun getAllItems(): List<MdmTrustEntry> {
        // A null result from the DAO becomes an empty list.
        return trustDao.getAll() ?: emptyList()
    }

    fun getAllItemsLive(): LiveData<List<MdmTrustEntry>> {
        return trustDao.observeAll()
    }

    fun insert(
        pkgName: String,
        certSHA256: String,
        verCode: Int
    ) {
        AppScope.scope.launch(Dispatchers.IO) {
            // Nothing is written when the same key already exists, so repeated inserts don't add
            // duplicates. The check and the write run in the same coroutine.
            if (!isTrusted(pkgName, certSHA256, verCode)) {
                MdmTrustEntry(pkgName, certSHA256.uppercase(Locale.ENGLISH), verCode).also {
                    trustDao.insert(it)
                    Log.debug(TAG, "insert item: $it")
                }
            }
        }
    }

    fun delete(
        pkgName: String,
        certSHA256: String,
        verCode: Int
    ) {

        // An empty certificate hash skips the delete entirely; the hash is uppercased with an
        // English locale so it matches entries stored by insert.
        if (certSHA256.isNotEmpty()) {
            AppScope.scope.launch(Dispatchers.IO) {
                trustDao.deleteByKey(pkgName, certSHA256.uppercase(Locale.ENGLISH), verCode)
            }
        }
    }

    fun deleteAllData() {
        AppScope.scope.launch(Dispatchers.IO) {
            trustDao.clearAll()
        }
    }

    fun isTrusted(
        pkgName: String,
        certSHA256: String,
        verCode: Int
    ): Boolean {

        // An empty package name or hash skips the lookup and gives false. For example,
        // isTrusted("", "ab", 1) returns false without calling the DAO.
        val trusted =
            if (pkgName.isEmpty() || certSHA256.isEmpty()) {
                null
            } else {
                trustDao.getByKey(pkgName, certSHA256.uppercase(Locale.ENGLISH), verCode)
            }

        Log.debug(TAG, "[$pkgName, $certSHA256, $verCode] isTrusted : $trusted")
        return trusted != null
    }
}

private const val TAG = "MdmTrustRepository"

/*
 * Removes one package from both extra-scan tables and reports each removal through Scan.callback.
 * For each table it looks up a row, deletes by package name and then calls back, and it does this
 * only when a row was found. All queries run on the calling thread.
 */
package com.pelsavio.tmmssuite.scan.internal.database.extradb

import app.db.RepackEntry
import app.db.VulnerableAppEntry
import com.pelsavio.tmmssuite.scan.internal.Scan

object ExtraDataRemover {
    fun deleteByPackageName(pkgName: String?) {
        val repackDao = ExtraDataBase.getInstance().repackAppDao()
        // A null or empty name skips the lookup, so nothing is deleted and no callback fires. A
        // null lookup result means the table had no row for this package.
        val repackEntry : RepackEntry? =
            if (pkgName.isNullOrEmpty()) null
            else repackDao.getByPkgName(pkgName)
        pkgName?.let { packageName ->
            repackEntry?.let {
                ExtraDataBase.getInstance().repackAppDao().deleteByPkgName(packageName)
                Scan.callback.onRepackAppRemoved(packageName)
            }
        }

        // This check runs whether or not a repack row was found, so a package listed in both
        // tables triggers two callbacks.
        val vulDao = ExtraDataBase.getInstance().vulAppDao()
        val vulEntry : VulnerableAppEntry? =
            if (pkgName.isNullOrEmpty()) null
            else vulDao.getByPkgName(pkgName)
        pkgName?.let { packageName ->
            vulEntry?.let {
                ExtraDataBase.getInstance().vulAppDao().deleteByPkgName(packageName)
                Scan.callback.onVulAppRemoved(packageName)
            }
        }
    }
}

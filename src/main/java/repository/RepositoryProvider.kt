package repository

import app.zenderen.GlobalState
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.scan.internal.database.extradb.ExtraDataBase
import com.pelsavio.tmmssuite.scan.internal.database.marsdb.MarsDataBase
import com.pelsavio.tmmssuite.scan.internal.database.marsdb.privacy.PrivacyRepository
import com.pelsavio.tmmssuite.scan.internal.database.scandb.ScanDataBase
import com.pelsavio.tmmssuite.scan.internal.database.scandb.history.ScanHistoryRepository
import com.pelsavio.tmmssuite.scan.internal.database.scandb.trust.MdmTrustRepository
import com.pelsavio.tmmssuite.scan.internal.database.scandb.trust.ScanTrustRepository
import com.pelsavio.tmmssuite.scan.internal.database.updatedb.UpdateDataBase
import com.pelsavio.tmmssuite.scan.internal.database.updatedb.UpdateRepository
import com.pelsavio.tmmssuite.scan.internal.database.virusdb.DetectedDao
import com.pelsavio.tmmssuite.scan.internal.database.virusdb.VirusDataBase
import com.pelsavio.tmmssuite.scan.internal.database.virusdb.VirusRepository

/** Hands the scan code the repositories over the scan databases (one of each per process). */
object RepositoryProvider {

    @JvmStatic
    fun privacyRepository(): PrivacyRepository =
        PrivacyRepository.getInstance(MarsDataBase.getInstance(GlobalState.context!!).privacyDao)

    /** The user's approved (trusted) apps and files. */
    @JvmStatic
    fun scanTrustRepository(): ScanTrustRepository =
        ScanTrustRepository.getOrCreate(ScanDataBase.getDatabase().getTrustDao())

    @JvmStatic
    fun trustRepository(): ScanTrustRepository = scanTrustRepository()

    /** Apps approved by the management server. */
    @JvmStatic
    fun mdmTrustRepository(): MdmTrustRepository =
        MdmTrustRepository.getInstance(ScanDataBase.getDatabase().getMdmApprovedDao())

    @JvmStatic
    fun scanHistoryRepository(): ScanHistoryRepository =
        ScanHistoryRepository.getInstance(ScanDataBase.getDatabase().getScanHistoryDao())

    @JvmStatic
    fun virusDao(): DetectedDao = VirusDataBase.instance.virusDao()

    @JvmStatic
    fun virusRepository(): VirusRepository = VirusRepository.getOrCreate(virusDao())

    @JvmStatic
    fun repackRepository(): ExtraDataBase = ExtraDataBase.getInstance()

    @JvmStatic
    fun updateRepository(): UpdateRepository = UpdateRepository.getOrCreate(UpdateDataBase.instance.updateDao())

    /** The threat line of a scan result: written to the app log and stored as a detected row (VirusRepository). */
    object threatLogger {
        fun record(message: String?, pkg: String?, source: Int, title: String?, behavior: String?) {
            Log.info("ThreatLog", "$title | $message | $pkg | source:$source | behavior:$behavior")
            virusRepository().insert(message, pkg, source, title, behavior)
        }
    }
}

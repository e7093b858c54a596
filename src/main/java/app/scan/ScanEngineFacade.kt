/*
 * Implements EngineApi with one call per member to Scan, ScanData or EngineManager, so results,
 * state and threading are those of the delegated call.
 */
package app.scan

import com.pelsavio.mars.marssdk.scan.ScanEngine
import com.pelsavio.tmmssuite.scan.internal.Scan
import com.pelsavio.tmmssuite.scan.internal.ScanData
import app.scan.api.EngineApi
import app.model.EngineManager

object ScanEngineFacade : EngineApi {

    override fun isUpdating(): Boolean = Scan.isScanning

    /**
     * A getter, so each read fetches the current Scan.scanEngine, which may be null.
     */
    override val scanEngine: ScanEngine? get() = Scan.scanEngine

    /** ScanManager.startScan's call: runs a full scan (ScanAgent.startScan). */
    override fun stopEngine() {
        Scan.refreshScanState()
    }

    override fun startEngine() {
        EngineManager.startEngine()
    }

    override fun loadSignatures(path: String) {
        Scan.requestStorageScan(path)
    }

    override fun checkFile(auth: String): Boolean = Scan.scheduleEngineContext(auth)

    override val engineVersion: CharSequence? get() = ScanData.engineVersion

    /**
     * Read on each access from Scan.scanCount and returned as the signature version.
     */
    override val signatureVersion: Int get() = Scan.scanCount

    override fun isEngineReady(): Boolean = Scan.isBusy()
}

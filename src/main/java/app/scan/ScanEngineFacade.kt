package app.scan

import com.pelsavio.mars.marssdk.scan.ScanEngine
import com.pelsavio.tmmssuite.scan.internal.Scan
import com.pelsavio.tmmssuite.scan.internal.ScanData
import app.scan.api.EngineApi

/**
 * Delegates to the Scan singleton, so engine state is shared across the process.
 */
object ScanEngineFacade : EngineApi {

    override fun isEngineRunning(): Boolean = Scan.isScanning

    override fun getScanEngine(): ScanEngine = Scan.scanEngine

    override fun stopScanEngine() {
        Scan.stopEngine()
    }

    override fun startScanEngine() {
        Scan.startEngine()
    }

    override fun setEnginePath(path: String) {
        Scan.setEnginePath(path)
    }

    /**
     * Returns whatever triggerScan reports for the given auth string.
     */
    override fun authorize(auth: String): Boolean = Scan.triggerScan(auth)

    override fun getEngineVersion(): CharSequence? = ScanData.engineVersion

    override fun getEngineStatus(): Int = Scan.status

    override fun isEngineReady(): Boolean = Scan.isReady
}

/*
 * Declares the scan engine contract: readiness and update state, version data, single-file checks,
 * signature loading, and start and stop control.
 */
package app.scan.api

import com.pelsavio.mars.marssdk.scan.ScanEngine

interface EngineApi {
    val engineVersion: CharSequence?
    val scanEngine: ScanEngine?
    val signatureVersion: Int
    fun isEngineReady(): Boolean
    fun isUpdating(): Boolean
    fun checkFile(filePath: String): Boolean
    fun loadSignatures(path: String)
    fun startEngine()
    fun stopEngine()
}

package scanconfig

import com.pelsavio.mars.marssdk.scan.ScanCtx
import com.pelsavio.tmmssuite.scan.internal.marssdk.PatternFolderConst

/**
 * Settings the scan engine starts with: the pattern (mars) and AU update servers, the cloud query
 * server, the telemetry server and whether a manual scan includes system apps.
 */
data class EngineConfig @JvmOverloads constructor(
    val deviceId: String? = null,
    val marsServer: String? = null,
    val marsPath: String? = null,
    val user: String? = null,
    val pwd: String? = null,
    val auServer: String? = null,
    val auPath: String? = null,
    val auPatternId: String? = null,
    val queryServer: String? = null,
    val queryPath: String? = null,
    val queryUser: String? = null,
    val queryPwd: String? = null,
    val telemetryServer: String? = null,
    val telemetryPath: String? = null,
    val telemetryAuth: String? = null,
    val proxy: String? = null,
    val proxyUser: String? = null,
    val proxyPwd: String? = null,
    val includeSystemApps: Boolean = false
) {
    companion object {
        /** The engine context for cfg, with the app's pattern and temp folders. */
        @JvmStatic
        fun create(cfg: EngineConfig): ScanCtx = ScanCtx().apply {
            setPatternFolder(PatternFolderConst.patternFolder)
            setTempFolder(PatternFolderConst.patternTempFolder)
            setDeviceID(cfg.deviceId)
            setDomain(cfg.marsServer)
            cfg.marsPath?.let { setPath(it) } // ScanCtx.setPath takes a path, none when the server URL holds it
            setUser(cfg.user)
            setPwd(cfg.pwd)
            setAuDomain(cfg.auServer)
            setAuPath(cfg.auPath)
            setAuPatternId(cfg.auPatternId)
            setQueryDomain(cfg.queryServer)
            setQueryPath(cfg.queryPath)
            setQueryUser(cfg.queryUser)
            setQueryPwd(cfg.queryPwd)
            setUploadTelemetryDomain(cfg.telemetryServer)
            setUploadTelemetryPath(cfg.telemetryPath)
            setUploadTelemetryAuth(cfg.telemetryAuth)
            if (cfg.proxy != null) {
                setProxy(cfg.proxy)
                setProxyAuth(cfg.proxyUser, cfg.proxyPwd)
            }
        }
    }
}

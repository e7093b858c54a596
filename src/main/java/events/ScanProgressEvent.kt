package events

/**
 * Scan progress after one item, with the running counts.
 */
class ScanProgressEvent(
    val progress: Int,
    val currentFile: String?,
    val currentPath: String?,
    val finishedTargetCount: Int,
    val totalTargetCount: Int,
    val virusCount: Int,
    val privacyCount: Int,
    val puaCount: Int
)

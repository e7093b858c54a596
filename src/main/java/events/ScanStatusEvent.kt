package events

import com.pelsavio.tmmssuite.scan.constants.ScanStatus

/**
 * A change of the scan's status, with the running counts.
 */
class ScanStatusEvent(
    val status: ScanStatus,
    val finishedTargetCount: Int,
    val virusCount: Int,
    val privacyCount: Int,
    val puaCount: Int
)

package scanevent

import app.scan2.AppPrivacyInfo

/**
 * The result of a storage file scan that was queued at pendingScanTime.
 */
class PendingScanEvent(val pendingScanTime: Long, val privacyInfo: AppPrivacyInfo)

package wifirecord

import wifi.WifiRepository

/**
 * Wi-Fi check history, kept in the repository's wifi.db.
 */
class WifiHistoryRecorder(val repository: WifiRepository)

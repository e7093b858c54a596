package wifirecord

import wifi.WifiRepository

/**
 * Trusted access points, kept in the repository's wifi.db (TrustedWifi table).
 */
class TrustedWifiRecorder(val repository: WifiRepository)

package app.wifi.bridge

import wifi.WifiRepository

/**
 * WifiRepository 包装类
 */
class WifiRepositoryWrapper(val wifiRepository: WifiRepository)

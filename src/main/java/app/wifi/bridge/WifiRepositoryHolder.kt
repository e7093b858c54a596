/*
 * Holds a WifiRepository reference in a plain class, exposing it read-only.
 */
package app.wifi.bridge

import wifi.WifiRepository

class WifiRepositoryHolder(val wifiRepository: WifiRepository)

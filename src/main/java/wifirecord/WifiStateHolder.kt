package wifirecord

import wifistate.WifiStateProvider

/**
 * Holds which steps of the current Wi-Fi check are still pending.
 */
class WifiStateHolder : WifiStateProvider {
    @Volatile override var encryptionCheckPending = false
    @Volatile override var arpCheckPending = false
    @Volatile override var dnsCheckPending = false
    @Volatile override var sslCheckPending = false
    @Volatile override var portalCheckPending = false
}

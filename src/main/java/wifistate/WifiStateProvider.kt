package wifistate

/**
 * The pending flags of a Wi-Fi check: each step is set pending before a check starts.
 */
interface WifiStateProvider {
    var encryptionCheckPending: Boolean
    var arpCheckPending: Boolean
    var dnsCheckPending: Boolean
    var sslCheckPending: Boolean
    var portalCheckPending: Boolean
}

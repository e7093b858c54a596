package app.event

/**
 * One Wi-Fi check step's result: type names the step (e.g. "arp_detect", "cert_detect"), value
 * its outcome ("wifi_safe", "wifi_unsafe" or the certificate chain).
 */
class DetectionEvent(val type: String, val value: String) {
    override fun toString(): String {
        return "type: $type, value: $value"
    }
}

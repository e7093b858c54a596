package event.model;

import com.pelsavio.unified.event.BaseEvent;

/**
 * The outcome of a Wi-Fi check for one network: encryption, a malicious (MITM) certificate, SSL
 * stripping and a rogue (Karma) access point.
 */
public class WifiCheckEvent extends BaseEvent {
    public String ssid;
    public String bssid;
    public boolean encrypted;
    public boolean maliciousCertificate;
    public boolean sslStripped;
    public boolean rogueAccessPoint;

    /**
     * Posted as a check starts: nothing is found yet, so no issue is set, encryption included.
     */
    public WifiCheckEvent(String ssid, String bssid, boolean maliciousCertificate, boolean sslStripped, boolean rogueAccessPoint) {
        this(ssid, true, maliciousCertificate, sslStripped, rogueAccessPoint);
        this.bssid = bssid;
    }

    public WifiCheckEvent(String ssid, boolean encrypted, boolean maliciousCertificate, boolean sslStripped, boolean rogueAccessPoint) {
        super(EventType.ACTION_WIFI_CHECKED);
        this.ssid = ssid;
        this.encrypted = encrypted;
        this.maliciousCertificate = maliciousCertificate;
        this.sslStripped = sslStripped;
        this.rogueAccessPoint = rogueAccessPoint;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean hasMaliciousCertificate() {
        return maliciousCertificate;
    }

    public boolean isSslStripped() {
        return sslStripped;
    }

    public boolean isRogueAccessPoint() {
        return rogueAccessPoint;
    }

    @Override
    public String toString() {
        return "[ event: " + type + ", ssid: " + ssid + ", encrypted: " + encrypted + ", maliciousCertificate: " + maliciousCertificate
                + ", sslStripped: " + sslStripped + ", rogueAccessPoint: " + rogueAccessPoint + "]";
    }
}

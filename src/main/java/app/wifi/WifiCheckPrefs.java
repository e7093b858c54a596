/*
 * Persists Wi-Fi check settings in one MMKV instance named mmkv_wifi, shared through a static
 * field. Most members are boolean toggles that read back false until set, alongside setters for
 * status values such as the current SSID and the connection count. A list of digests is kept as a
 * size counter plus one indexed key per entry; addDiad appends to it and containsDiad searches it.
 * getServer lets a stored value replace the built-in server address that a check uses.
 */
package app.wifi;

import com.tencent.mmkv.MMKV;

public class WifiCheckPrefs {

    /**
     * Opened when the class first loads, so MMKV must already be initialized before any member
     * here is used.
     */
    public static MMKV store = MMKV.mmkvWithID("mmkv_wifi");

    public static void setCertCheckEnabled(boolean enabled) {
        store.encode("wifi_check_cert", enabled);
    }

    public static boolean isCertCheckEnabled() {
        return store.decodeBool("wifi_check_cert", false);
    }

    public static void setKarmaCheckEnabled(boolean enabled) {
        store.encode("wifi_check_karma", enabled);
    }

    public static boolean isKarmaCheckEnabled() {
        return store.decodeBool("wifi_check_karma", false);
    }

    public static void setLanveLioCheckEnabled(boolean enabled) {
        store.encode("wifi_check_ssl_strip", enabled);
    }

    public static boolean isLanveLioCheckEnabled() {
        return store.decodeBool("wifi_check_ssl_strip", false);
    }

    /**
     * Appends by writing the digest under wifi_check_diad plus the current size, then raising the
     * size by one. Starting empty, two calls fill wifi_check_diad0 and wifi_check_diad1 and leave
     * the size at 2. A digest already present is stored again under a new index.
     */
    public static void addDiad(String digest) {
        int size = store.decodeInt("wifi_check_diad_size", 0);
        String diadKey = "wifi_check_diad" + size;
        store.encode(diadKey, digest);
        size += 1;
        store.encode("wifi_check_diad_size", size);
    }

    /**
     * Scans indices 0 to size-1 in order and stops at the first equal entry. A missing entry
     * decodes to the empty default.
     */
    public static boolean containsDiad(String digest) {
        int size = store.decodeInt("wifi_check_diad_size", 0);
        for (int i = 0; i < size; i++) {
            String diadKey = "wifi_check_diad" + i;
            String local = store.decodeString(diadKey, "");
            if (local.equals(digest)) {
                return true;
            }
        }
        return false;
    }

    public static void setMdmCheckEnabled(boolean enabled) {
        store.encode("wifi_check_mdm", enabled);
    }

    public static boolean isMdmCheckEnabled() {
        return store.decodeBool("wifi_check_mdm", false);
    }

    public static void setEncryptCheckEnabled(boolean enabled) {
        store.encode("wifi_check_encrypt", enabled);
    }

    public static void setMitmCheckEnabled(boolean enabled) {
        store.encode("wifi_check_mitm", enabled);
    }

    public static boolean isMitmCheckEnabled() {
        return store.decodeBool("wifi_check_mitm", false);
    }

    public static void setCurrentWifiName(String wifiName) {
        store.encode("wifi_check_current_name", wifiName);
    }

    public static void setWifiConnectionNum(int connectionNum) {
        store.encode("wifi_connection_num", connectionNum);
    }

    public static void setWifiEncryptMixedMode(boolean weak) {
        store.encode("wifiencrypt_mixed_mode", weak);
    }

    public static void setWeakPasswordEnabled(boolean enable) {
        store.encode("wifi_weak_password", enable);
    }

    /**
     * The server (URL or address) a check probes: the one set under key, or the built-in one.
     */
    public static String getServer(String key, String defaultValue) {
        return store.decodeString(key, defaultValue);
    }

}

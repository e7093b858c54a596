package app.wifi.bridge

import app.wifi.WifiCheckPrefs
import app.wtp.callback.FeatureToggleListener

/**
 * WifiCheck 设置监听器
 *
 * 配置映射关系：
 *   - Web Protection -> SSL 降级检测
 *   - URL Filter -> MDM 检测
 *   - Ad Block -> 证书检测
 *   - Phishing Check -> Karma AP 检测
 *   - Notification -> MITM 嗅探检测
 */
class WifiSettingsBridge : FeatureToggleListener {

    /**
     * SSL 降级检测（Web Protection）
     */
    override fun setWebProtection(enabled: Boolean) = WifiCheckPrefs.setLanveLioCheckEnabled(enabled)

    /**
     * MDM 检测（URL Filter）
     */
    override fun setUrlFilter(enabled: Boolean) = WifiCheckPrefs.setMdmCheckEnabled(enabled)

    /**
     * 证书检测（Ad Block）
     */
    override fun setAdBlock(enabled: Boolean) = WifiCheckPrefs.setCertCheckEnabled(enabled)

    /**
     * Karma AP 检测（Phishing Check）
     */
    override fun setPhishingCheck(enabled: Boolean) {
        // Each listener toggle is routed to an unrelated Wi-Fi check, so the method name does not
        // say what gets switched. Keep the mapping table above in step with these calls.
        WifiCheckPrefs.setKarmaCheckEnabled(enabled)
    }

    /**
     * MITM 嗅探检测（Notification）
     */
    override fun setNotification(enabled: Boolean) = WifiCheckPrefs.setMitmCheckEnabled(enabled)

}

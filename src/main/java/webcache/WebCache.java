package webcache;

import app.config2.BaseConfig;
import app.risk.BlockInfo;

/**
 * Static entry to the URL check for callers outside the SDK (same arguments as Dispatcher.checkUrl).
 */
public class WebCache {
    public static BlockInfo query(String url, boolean isBlock, int ruleType, boolean checkWhitelist, boolean filterList,
                                  int tfCode, boolean isWrsFilterUntested, String protocol, String pkgName, boolean isVpnClosed) {
        return BaseConfig.getInstance().getDispatcher().checkUrl(url, isBlock, ruleType, checkWhitelist, filterList,
                tfCode, isWrsFilterUntested, protocol, pkgName, isVpnClosed);
    }
}

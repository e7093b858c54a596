/*
 * Reports whether the platform CA store holds a user-added certificate whose issuer name contains
 * a fixed root CA name. It logs each user alias and any match, and returns false on any error.
 */
package tun.utils;

import androidx.annotation.Keep;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import com.elvishew.xlog.XLog;

public class Util {
    @Keep
    public static boolean caInstalled() {
        try {
            KeyStore ks =  KeyStore.getInstance("AndroidCAStore");
            if (ks == null) {
                return false;
            }
            // This store is opened with a null load parameter, so no file or password is needed.
            ks.load(null, null);
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // User-installed entries have "user" in their alias, so system CAs are skipped.
                if (!alias.contains("user")) {
                    continue;
                }
                XLog.tag("Util").d(alias);
                X509Certificate caCert = (X509Certificate)ks.getCertificate(alias);
                if (caCert.getIssuerDN().getName().contains("Trend Micro Web Security Cloud Root CA")) {
                    XLog.tag("Util").d(caCert.getIssuerDN().getName());
                    return true;
                }
            }
        } catch (Exception e) {
            XLog.tag("Util").w(e);
        }
        return false;
    }
}

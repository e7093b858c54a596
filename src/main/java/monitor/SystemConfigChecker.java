/*
 * Tracks system security state across runs in the shared telemetry store and reports changes.
 * checkCaCerts lists the files in the system CA certificate directory and stores their names. It
 * reports each name not seen on the previous run as event 411, with details parsed from that file.
 * updateConfig compares a boolean setting with its stored value. On a change, or when forced, it
 * reports ENABLE or DISABLE, adds event 412 when ROOT turns on, and then stores the new value.
 */
package monitor;

import android.os.Bundle;

import com.pelsavio.android.base.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.Key;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import app.zenderen.AndroidUtils;
import app.zenderen.CertificateEncoder;
import app.zenderen.DigestUtils;

public class SystemConfigChecker {
    public static void checkCaCerts() {
        try {
            File otherCertPath = new File("/system/etc/security/cacerts");

            File[] otherCertFiles = otherCertPath.listFiles();
            // A missing or empty directory returns before the store is touched, so the stored name
            // set stays for the next run.
            if (otherCertFiles == null || otherCertFiles.length == 0) return;

            Set<String> prevFiles = TelemetryReporter.getPrefs()
                    .getStringSet("CA_CERTS", new HashSet<String>());

            HashSet<String> currentFiles = new HashSet<>();
            for (File f : otherCertFiles) {
                currentFiles.add(f.getName());
            }

            // Names are stored before the diff. On the first run every file counts as new, because
            // the stored set starts empty.
            TelemetryReporter.getPrefs()
                    .putStringSet("CA_CERTS", currentFiles);

            // Only added names remain; certificates that disappeared are not reported.
            currentFiles.removeAll(prevFiles);

            for (String filename : currentFiles) {
                // A per-file try means one unreadable certificate does not stop the reports for
                // the rest.
                try {

                    Bundle source = new Bundle();
                    source.putString("TYPE", "SYSTEM");

                    Bundle target = new Bundle();
                    target.putString("TYPE", "SYSTEM");
                    target.putString("attribute", "Installed Untrusted Certificate");
                    target.putString("file", filename);

                    X509Certificate x509Cert = loadCertificate(new File(otherCertPath, filename));
                    // If parsing fails, the 411 event is still sent with just the attribute and
                    // the file name.
                    if (x509Cert != null) {
                        // Public Key
                        Key pk = x509Cert.getPublicKey();
                        byte[] pkData = pk.getEncoded();
                        String pk_sha1 = DigestUtils.digest(pkData, "SHA-1");

                        String encodedCert = CertificateEncoder.encode(x509Cert.getEncoded());
                        // Strips newline characters and surrounding whitespace so the encoded
                        // certificate travels as one string value.
                        String cert = encodedCert
                                .replaceAll("\\n", "")
                                .trim();

                        String algorithm = pk.getAlgorithm();

                        String issuer = "" + x509Cert.getIssuerDN();
                        target.putString("cert", cert);
                        target.putString("algorithm", algorithm);
                        target.putString("cert_pk_sha1", pk_sha1);
                        target.putString("issuer", issuer);
                        target.putString("subject", "" + x509Cert.getSubjectDN());

                    }
                    TelemetryReporter.report(source, target, "411");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports and saves only on a change, unless alwaysNotify is set. For example, with nothing
     * stored and default false, current true reports ENABLE and saves true, and a second call with
     * true does nothing.
     */
    public static void updateConfig(String key, boolean defaultValue, boolean current, boolean alwaysNotify) {
        boolean prevValue = getConfigState(key, defaultValue);
        // Saving does not depend on delivery: if the policy or license gate inside report fails,
        // nothing is sent but the value is still saved, so that change is not reported later.
        if (prevValue != current || alwaysNotify) {
            onConfigChanged(key, current);
            saveConfig(key, current);
        }
    }

    public static boolean getConfigState(String key, boolean defaultValue) {
        return TelemetryReporter
                .getPrefs()
                .getBoolean(key, defaultValue);
    }

    public static void onConfigChanged(String s, boolean b) {
        Log.debug("Tele.SystemConfigChecker", "onConfigChanged, " + s + ": " + b);
        Bundle source = new Bundle();
        source.putString("TYPE", "SYSTEM");

        Bundle target = new Bundle();
        target.putString("TYPE", "SYSTEM");
        target.putString("SYSTEM_ATTR", s);
        TelemetryReporter.report(source, target, b ? "ENABLE" : "DISABLE");

        // Only turning ROOT on adds 412; turning it off sends just DISABLE.
        if (b && s.equals("ROOT")) {
            // report EVENT 412
            Bundle source2 = new Bundle();
            source2.putString("TYPE", "SYSTEM");

            Bundle target2 = new Bundle();
            target2.putString("TYPE", "SYSTEM");
            target2.putString("attribute", "Device Rooted");

            TelemetryReporter.report(source2, target2, "412");
        }
    }

    public static void saveConfig(String s, boolean b) {
        TelemetryReporter.getPrefs().putBoolean(s, b);
    }

    /**
     * Returns null on any failure, such as a missing file or data that is not X.509, after
     * printing the stack trace; the stream is closed in finally either way.
     */
    public static X509Certificate loadCertificate(File cert) {
        FileInputStream in = null;
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            FileInputStream inputStream = in = new FileInputStream(cert);
            X509Certificate x509Cert = (X509Certificate) certFactory
                    .generateCertificate(inputStream);
            return x509Cert;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AndroidUtils.closeQuietly(in);
        }
        return null;
    }
}

/*
 * Implements an X509 trust manager that first defers to the platform trust managers built over the
 * given key store. When they reject a chain, it reorders the chain and tries again. It also
 * accepts the chain if a certificate in it is stored in the key store and has a valid signed path
 * below it. When it still rejects, it records a summary of every certificate and details of the
 * top one in static fields, which CertificatePinChecker reads after a failed request. These fields
 * are shared by all instances, so each rejection overwrites the previous one.
 */
package app.network.tls;

import com.pelsavio.android.base.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.zenderen.DigestUtils;

public class CustomTrustManager implements X509TrustManager {
    public final KeyStore keyStore;
    public final TrustManager[] delegates;
    /**
     * This field and the next three are filled from the last certificate of the reordered chain on
     * rejection, and cleared by resetCertificateInfo.
     */
    public static String issuerName = "";
    public static String subjectName = "";
    /**
     * Seconds since the epoch: notAfter in milliseconds divided by 1000.
     */
    public static long expiryTime = 0;
    public static String certificateId = "";
    /**
     * Summary of the whole chain from the latest rejection; resetCertificateInfo leaves it
     * unchanged.
     */
    public static  String certificateChainInfo = "";

    public CustomTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        this.keyStore = keyStore;
        Log.debug("CustomTrustManager", "init TrustManager");
        // The delegates come from a factory initialised with this key store, so the store's
        // certificates are the trust anchors they check against.
        TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
        factory.init(keyStore);
        this.delegates = factory.getTrustManagers();
    }
    /**
     * Tells whether the character at index is preceded by an odd number of backslashes counted
     * back to start. For "x\\," with index 3 and start 0, two backslashes are counted, so the
     * comma is not escaped. An index of 0 is never escaped.
     */
    public static boolean isEscaped(int index, int start, String value) {
        boolean flag = false;
        if (index == 1 && value.charAt(index - 1) == '\\') {
            flag = true;
        } else if (index > 1 && value.charAt(index - 1) == '\\' && value.charAt(index - 2) != '\\') {
            flag = true;
        } else if (index > 1 && value.charAt(index - 1) == '\\' && value.charAt(index - 2) == '\\') {
            int i = 0;
            for (int n = index - 1; n >= start; n--)
                if (value.charAt(n) == '\\')
                    i++;

            flag = (i % 2 == 0 ? false : true);
        }
        return flag;
    }

    public static void resetCertificateInfo(){
        issuerName = "";
        subjectName = "";
        expiryTime = 0;
        certificateId = "";
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // Every delegate must accept the chain; the first one that throws jumps to the catch.
            for (TrustManager tm : this.delegates) {
                X509TrustManager m = (X509TrustManager) tm;
                m.checkServerTrusted(chain, authType);
            }
            return;
        } catch (CertificateException e) {
            Log.debug("CustomTrustManager", "CertificateException");
            X509Certificate[] fixedchain = null;
            try{
                // If the servers' order differs from the rebuilt one, the rebuilt chain gets a
                // full second check. A throw from that check is caught below, which rethrows the
                // original exception but keeps the info the inner call recorded.
                fixedchain = this.buildChain(chain);
                if (!Arrays.equals(chain, fixedchain)) {
                    checkServerTrusted(fixedchain, authType);
                    return;
                }
                // Accept when a certificate of the chain is stored in the key store
                // and every certificate below it is valid and signed by the next one up, which must be a CA
                // unless it is the stored one
                int length = chain.length;
                // fixedchain has the same length as chain, because buildChain allocates
                // certs.length slots.
                for (int i = 0; i < length; i++) {
                    if (isInKeyStore(fixedchain[i]) && isSignedUpTo(fixedchain, i)) {
                        return;
                    }
                }
            }catch (Exception e1){
                e1.printStackTrace();
                // A failure while rebuilding or matching propagates the first rejection, without
                // recording any certificate info.
                throw e;
            }
            try{
                StringBuilder sb = new StringBuilder();
                String separator = "";
                if(fixedchain != null && fixedchain.length > 0) {
                    for (X509Certificate cert : fixedchain) {
                        sb.append(separator);
                        // Each certificate becomes "SCN=..., ICN=..., VF=ms, VT=ms, SN=hex,
                        // SHA1=...", and certificates are joined with "; ". An exception leaves
                        // the previous summary in place.
                        sb.append("SCN=").append(extractCommonName(cert.getSubjectDN().getName()));
                        sb.append(", ICN=").append(extractCommonName(cert.getIssuerDN().getName()));
                        sb.append(", VF=").append(cert.getNotBefore().getTime());
                        sb.append(", VT=").append(cert.getNotAfter().getTime());
                        sb.append(", SN=").append(cert.getSerialNumber().toString(16));
                        sb.append(", SHA1=").append(DigestUtils.digest(cert.getEncoded(), "SHA-1"));
                        separator = "; ";
                        Log.debug("CustomTrustManager", "X509Certificate:" + cert.getIssuerX500Principal().toString());
                    }
                    certificateChainInfo = sb.toString();
                }
            }catch (Exception e1){
                e1.printStackTrace();
            }

            try{
                if (fixedchain!=null && fixedchain.length > 0) {
                    // The last slot holds the certificate that buildChain placed as the root.
                    X509Certificate rootCA = fixedchain[fixedchain.length - 1];
                    String serialNo = "";
                    if( rootCA.getSerialNumber() != null){
                        serialNo = rootCA.getSerialNumber().toString();
                    }
                    issuerName = extractCommonName(rootCA.getIssuerDN().getName());
                    subjectName = extractCommonName(rootCA.getSubjectDN().getName());
                    expiryTime = rootCA.getNotAfter().getTime() / 1000;
                    // Unlike the summary, which gives the serial in hex, the id uses the decimal
                    // serial number.
                    certificateId = issuerName + "_" + serialNo;
                }
            }catch (Exception e1){
                e1.printStackTrace();
            }
            Log.info("CustomTrustManager", "X509Certificate chains:" +certificateChainInfo );
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Returns the first certificate whose subject equals the given issuer, or null. A self-signed
     * certificate finds itself.
     */
    public final X509Certificate findParentCertificate(X509Certificate cert, List<X509Certificate> certs) {
        X509Certificate parent = null;
        for (X509Certificate aCert : certs) {
            if (aCert.getSubjectDN().equals(cert.getIssuerDN())) {
                parent = aCert;
                break;
            }
        }
        return parent;
    }

    /**
     * Skips the certificate itself, so a self-signed root is not reported as its own child.
     */
    public final X509Certificate findChildCertificate(X509Certificate cert, List<X509Certificate> certs) {
        X509Certificate child = null;
        for (X509Certificate aCert : certs) {
            final Principal subjectDN = cert.getSubjectDN();
            if (aCert.getIssuerDN().equals(subjectDN) && !aCert.equals(cert)) {
                child = aCert;
                break;
            }
        }
        return child;
    }

    /**
     * Checks chain[0] up to chain[end-1]: each must be currently valid and verify against the next
     * certificate's key. Every issuer except chain[end] must be a CA. With end 2, this checks 0
     * signed by CA 1, then 1 signed by 2. With end 0, it returns true at once. Any exception gives
     * false.
     */
    private static boolean isSignedUpTo(X509Certificate[] chain, int end) {
        try {
            for (int j = 0; j < end; j++) {
                chain[j].checkValidity();
                if (j + 1 < end && chain[j + 1].getBasicConstraints() < 0) {
                    return false;
                }
                chain[j].verify(chain[j + 1].getPublicKey());
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean isInKeyStore(X509Certificate cert) throws KeyStoreException {
        // A non-null alias means an identical certificate entry exists in the store.
        final String alias = this.keyStore.getCertificateAlias(cert);
        return alias != null;
    }

    /**
     * The first certificate with no issuer in the list, or that issues itself, counts as the root;
     * null if none does.
     */
    public final X509Certificate findRootCertificate(List<X509Certificate> certs) {
        X509Certificate root = null;
        for (X509Certificate aCert : certs) {
            final X509Certificate parent = findParentCertificate(aCert, certs);
            if (parent == null || parent.equals(aCert)) {
                root = aCert;
                break;
            }
        }
        return root;
    }

    /**
     * Returns the text after the first "=" of the first RDN named CN, or "" if there is none.
     * "CN=host,O=Org" gives "host". "O=Org, CN=host" finds no CN before the comma, so the trailing
     * part " CN=host" is parsed and also gives "host".
     */
    public final String extractCommonName(String principal) {
        String ret = null;

        // 44 is the character code of ','. Commas escaped by a backslash don't split RDNs.
        int index = principal.indexOf(44);
        int last = 0;
        int next = 0;
        String cn = "";
        while (index >= 0) {
            if (index > 0) {
                boolean isEscaped = isEscaped(index, next, principal);
                if (!isEscaped) {
                    ret = principal.substring(last, index);
                    String[] parts = ret.split("=");
                    if (parts.length >= 2 && parts[0].trim().equals("CN")) {
                        cn = ret.substring(ret.indexOf("=") + 1);
                        break;
                    }
                    last = index + 1;
                }
            }
            // next marks where backslash counting starts for the following comma, so it moves past
            // every comma, escaped or not.
            next = index + 1;
            index = principal.indexOf(',', next);
        }
        if (cn.equals("")) {
            ret = principal.substring(last);
            String[] parts = ret.split("=");
            if (parts.length >= 2 && parts[0].trim().equals("CN")) {
                cn = ret.substring(ret.indexOf("=") + 1);
            }
        }

        return cn;
    }

    /**
     * Puts the root at the last slot and fills downwards with each child. For [leaf, root,
     * intermediate], the result is [leaf, intermediate, root]. Slots it never reaches stay null.
     */
    public final X509Certificate[] buildChain(X509Certificate[] certs) {
        X509Certificate[] newCerts = new X509Certificate[certs.length];
        final List<X509Certificate> certsList = Arrays.asList(certs);
        int index = certs.length - 1;
        X509Certificate current = findRootCertificate(certsList);
        newCerts[index] = current;
        boolean found = true;
        while (found) {
            current = findChildCertificate(current, certsList);
            found = (current != null && index > 0);
            if (found) {
                newCerts[--index] = current;
            }
        }
        return newCerts;
    }
}

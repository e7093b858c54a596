/*
 * Trusts a server chain that the platform's default trust store accepts. Failing that, it rebuilds
 * the chain from the certificates sent and validates it by PKIX against the pinned KeyStore alone,
 * with revocation checks off. Client chains get only the platform check.
 */
package app.context;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class CertPinningTrustManager implements X509TrustManager {
    public final KeyStore pinnedStore;
    public final X509TrustManager systemTrustManager;

    public CertPinningTrustManager(KeyStore pinnedStore) throws KeyStoreException, NoSuchAlgorithmException {
        this.pinnedStore = pinnedStore;
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        // A null KeyStore makes the factory use the platform's default trust anchors, and the
        // first manager it returns is cast to X509TrustManager.
        tmf.init((KeyStore) null);
        this.systemTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // only trust client certs the system trusts
        this.systemTrustManager.checkClientTrusted(chain, authType);
    }

    //FIXME: no hostname check
    @Override
    public final void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        try {
            // trust system certs
            this.systemTrustManager.checkServerTrusted(x509Certificates, authType);
        } catch (CertificateException e) {
            try {
                // trust pinned certs

                // build cert chain according to server supplied certs
                X509Certificate[] chain = buildCertChain(x509Certificates);
                
                CertPathValidator validator = CertPathValidator.getInstance("PKIX");
                CertPath certPath = CertificateFactory.getInstance("X509").generateCertPath(Arrays.asList(chain));
                // we only trust certificates in the pinned store
                PKIXParameters params = new PKIXParameters(this.pinnedStore);
                // revocation disable
                params.setRevocationEnabled(false);
                
                // validate throws unless the path leads to an anchor in pinnedStore. The
                // PKIXParameters constructor already throws when the store holds no trusted
                // certificate entry, and both cases end in the catch below.
                validator.validate(certPath, params);
            } catch (Exception e1) {
                e1.printStackTrace();
                // The cause is printed but not attached, so every pinning failure reaches the
                // caller with this one message.
                throw new CertificateException("certificate pinning fail");
            }
        }
    }
    
    /**
     * @return `new X509Certificate[0]`
     */
    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Orders the certificates leaf first and root last. The root is the first input cert whose
     * issuer is its own subject or matches no cert in the array, and it goes in the last slot.
     * Each later pass puts the cert issued by the current one in the slot below. Example:
     * [intermediate, leaf, root] gives root at [2], intermediate at [1] and leaf at [0].
     */
    public final X509Certificate[] buildCertChain(X509Certificate[] certificates) {
        var chain = new X509Certificate[certificates.length];
        var certArray = Arrays.asList(certificates);
        int index = certificates.length - 1;
        X509Certificate current = null;
        cnt: for (X509Certificate cert : certArray) {
            for (X509Certificate c : certArray) {
                if (!c.getSubjectDN().equals(cert.getIssuerDN())) {
                    continue;
                }
                if (!c.equals(cert)) { // another cert can be issuer of `cert`, skip!
                    continue cnt;
                }
                // cert issues itself, which marks it as the root just as having no issuer in the
                // array does.
                break;
            }
            // no other cert can be `cert` 's issuer
            current = cert; // we found root certificate;
            break;
        }
        chain[index] = current;
        while (true) {
            X509Certificate issuer = null; 
            for (X509Certificate cert : certArray) {
                var issuerDn = current.getSubjectDN();
                // The equality check keeps a self-issued root from being taken as its own child.
                if (cert.getIssuerDN().equals(issuerDn) && !cert.equals(current)) {
                    issuer = cert;
                    break;
                }
            }
            // Stops when no cert names current as its issuer or slot 0 is filled, which also ends
            // the loop if the names form a cycle.
            if (issuer == null || index <= 0) {
                break;
            }
            index--;
            current = issuer;
            chain[index] = current;
        }
        
        return chain;
    }
}

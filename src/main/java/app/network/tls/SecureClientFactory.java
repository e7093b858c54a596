/*
 * Builds an OkHttpClient whose TLS uses a BKS key store both for client keys and for a
 * CustomTrustManager. The store can also take extra certificate files from the app's files
 * directory. setTimeout and loadKeyStoreFromRaw change the shared clientBuilder, and build() then
 * creates the client. A later configureTls call replaces the earlier socket factory. Because the
 * builder is changed only at the end of configureTls, a call that throws leaves the previous setup
 * in place.
 */
package app.network.tls;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;

import org.apache.http.conn.ssl.SSLSocketFactory;

import app.zenderen.GlobalState;
import app.wifi.WifiCheckPrefs;

public class SecureClientFactory {

    public OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

    public OkHttpClient build() {
        return this.clientBuilder.build();
    }

    /**
     * Adds every file in the "mitm_cer" directory as a certificate entry named "mdm_ca0",
     * "mdm_ca1" and so on, in listFiles order. The first exception stops the loop, but
     * certificates already added stay. With no context, the method does nothing.
     */
    public final void addMitmCertificates(KeyStore keyStore) {
        try {
            Context context = GlobalState.getContext();
            if (context == null) {
                return;
            }
            File dir = new File(context.getFilesDir() + "/mitm_cer");
            if (dir.exists()) {
                int i = 0;
                for (File file : dir.listFiles()) {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                    keyStore.setCertificateEntry("mdm_ca" + i, certificateFactory.generateCertificate(fileInputStream));
                    fileInputStream.close();
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SecureClientFactory loadKeyStoreFromRaw(Resources resources, int i, char[] passphrase) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException, KeyManagementException {
        configureTls(resources.openRawResource(i), passphrase);
        return this;
    }

    public final SecureClientFactory configureTls(InputStream inputStream, char[] cArr) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException, KeyManagementException {
        KeyStore keyStore = KeyStore.getInstance("BKS");
        keyStore.load(inputStream, cArr);
        // This must come before the trust manager is created, because its delegates are built from
        // the store at construction.
        if (WifiCheckPrefs.isMdmCheckEnabled()) {
            addMitmCertificates(keyStore);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        CustomTrustManager trustManager = new CustomTrustManager(keyStore);
        TrustManager[] trustManagerArr = new TrustManager[]{trustManager};
        // The same passphrase unlocks the store and any private key entries in it, which become
        // client credentials.
        keyManagerFactory.init(keyStore, cArr);
        SSLContext instance = SSLContext.getInstance("TLS");
        instance.init(keyManagerFactory.getKeyManagers(), trustManagerArr, null);
        // This uses the strict hostname verifier from org.apache.http.
        this.clientBuilder.hostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        // OkHttp receives the trust manager together with the socket factory built from it.
        this.clientBuilder.sslSocketFactory(instance.getSocketFactory(), trustManager);
        return this;
    }

    public SecureClientFactory setTimeout(int i) {
        this.clientBuilder.connectTimeout(i, TimeUnit.MILLISECONDS);
        return this;
    }
}

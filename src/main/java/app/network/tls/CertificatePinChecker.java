/*
 * Makes one asynchronous HTTPS request through a client that uses the bundled pin key store, and
 * reports the result as a "cert_detect" DetectionEvent on both TmBus2 and TmBus. A response of any
 * kind posts "wifi_safe". Any request failure posts CustomTrustManager.certificateChainInfo
 * instead, which the trust manager fills in when it rejects a server chain. An exception while
 * setting up the request also posts "wifi_safe".
 */
package app.network.tls;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.pelsavio.android.base.bus.TmBus;
import com.pelsavio.android.base.bus.TmBus2;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.event.DetectionEvent;
import app.wifi.NetworkUtils;
import app.wifi.WifiCheckPrefs;

public class CertificatePinChecker {
    // Password of the bundled key stores
    public final static char[] passphrase = {'p','l','a','c','e','h','o','l','d','e','r'};
    public static  void checkCertificatePin(final Context context){
        try {
            // Only the connect timeout is set: 10000 milliseconds, which is 10 seconds.
            SecureClientFactory secureClientFactory = new SecureClientFactory().setTimeout(10000);
            try {
                // If the current key store can't be loaded, the older one is tried. If both fail,
                // the builder keeps OkHttp's default TLS setup and the failure is only logged.
                secureClientFactory.loadKeyStoreFromRaw(context.getResources(), R.raw.pin, passphrase);
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    secureClientFactory.loadKeyStoreFromRaw(context.getResources(), R.raw.oldpin, passphrase);
                } catch (Throwable e2) {
                    e2.printStackTrace();
                }
            }
            final String TAG = "CertificatePin";
            OkHttpClient okHttpClient = secureClientFactory.build();
            Request.Builder builder = new Request.Builder();
            try {
                // The URL comes from WifiCheckPrefs under this key, with the string resource as
                // the default. If url() throws, no URL is set, and build() below then throws into
                // the outer catch.
                builder.url(WifiCheckPrefs.getServer("wifi_check_pin_cert_url", context.getResources().getString(R.string.wifichecker_mars_pin_cert_url)));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Request request = builder.build();

            Call call = okHttpClient.newCall(request);
            FirebasePerfOkHttpClient.enqueue(call, new Callback() {
                public int failureCount = 0;
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Log.debug(TAG, "onFailure" + e.toString());
                    // A certificate path validation failure is recognised by its class name in the
                    // exception text. Only that kind of failure adds the extra log with the Wi-Fi
                    // name, its capabilities and the chain summary.
                    if (e.toString().indexOf("CertPathValidatorException") > 0) {
                        failureCount++;
                        String ssid = NetworkUtils.getConnectedWifiName(context);
                        String ssidCap = NetworkUtils.getCurrentWifiCapabilities(context);
                        Log.info(TAG, "CertPathValidatorException error,wifiName:" + ssid + ";encrypt type:" + ssidCap + ";certificate issuer:" + CustomTrustManager.certificateChainInfo);
                    }

                    // Every failure posts the chain text, timeouts included. The static field
                    // still holds the last rejection's summary, or its initial empty value, when
                    // this failure did not come from the trust manager.
                    TmBus2.getInstance().post(new DetectionEvent("cert_detect", CustomTrustManager.certificateChainInfo));
                    TmBus.getDefault().post(new DetectionEvent("cert_detect", CustomTrustManager.certificateChainInfo));
                }
                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    Log.debug(TAG, "onResponse:" + response);
                    TmBus2.getInstance().post(new DetectionEvent("cert_detect", "wifi_safe"));
                    TmBus.getDefault().post(new DetectionEvent("cert_detect", "wifi_safe"));

                    // Closing the response releases its body and connection, since nothing reads
                    // it.
                    response.close();
                }
            });
        }catch (Exception e){
            // A setup failure is reported as "wifi_safe", the same as a successful response.
            e.printStackTrace();
            TmBus2.getInstance().post(new DetectionEvent("cert_detect", "wifi_safe"));
            TmBus.getDefault().post(new DetectionEvent("cert_detect", "wifi_safe"));
        }
    }
}

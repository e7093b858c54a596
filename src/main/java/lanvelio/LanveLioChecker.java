/*
 * Reports SSL stripping on the current Wi-Fi network when the first two links of a downloaded
 * check page do not start with https. The page URL comes from WifiCheckPrefs with a resource
 * default, and the body is read on the calling thread. checkLanveLioAsync runs the download on a
 * new thread, extracts the links and posts a ssl_strip_result DetectionEvent to both event buses.
 */
package lanvelio;

import android.content.Context;
import android.text.TextUtils;

import app.wifi.WifiCheckPrefs;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.pelsavio.android.base.bus.TmBus;
import com.pelsavio.android.base.bus.TmBus2;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app.event.DetectionEvent;

public class LanveLioChecker {
    /**
     * Retrieves the check page used to look for links that use http instead of https.
     *
     * @param context application context
     * @return the HTML of the check page, or an empty string if it could not be read
     */
    public static String checkLanveLio(Context context) {
        String result = fetchCheckPage(context);
        return result;
    }

    /**
     * Connects and retrieves the check page.
     *
     * @return string representation of the HTML response.
     */
    public static String fetchCheckPage(Context context) {
        String checkWebPageUrl;
		try {
			// Any failure reading the preference or the resource falls back to the fixed URL
			// below.
			checkWebPageUrl = WifiCheckPrefs.getServer("wifi_check_ssl_strip_url", context.getResources().getString(R.string.wifichecker_mars_ssl_strip_url));
		} catch (Throwable ex) {
			ex.printStackTrace();
			checkWebPageUrl = "http://rest.check.example/check.html";
		}

		StringBuilder htmlTextBuilder = new StringBuilder();
        try {
            URL sslUrl = new URL(checkWebPageUrl);

            // Firebase Performance wraps the connection for monitoring; the cast requires an http
            // or https URL.
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(sslUrl.openConnection());

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));

            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                // Lines are appended without separators, so the returned text has no line breaks.
                htmlTextBuilder.append(inputLine);
            }
            in.close();
        } catch (IOException ex) {
            // On an I/O error the text gathered so far, often empty, is still returned.
            Log.error("CheckLanveLio", "Couldn't check internet connection", ex);
        }

        return htmlTextBuilder.toString();
    }
    /**
     * Results arrive only as bus events, never as a return value, because the work runs on its own
     * thread.
     */
    public static void checkLanveLioAsync(Context context,boolean isTrustedAP) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = LanveLioChecker.checkLanveLio(context);
                String firstLink = "";
                String secondLink = "";
                // Each link is taken as the text from an "http" occurrence up to the next double
                // quote.
                int firstLinkStartIndex = response.indexOf("http");
                if (firstLinkStartIndex != -1) {
                    //get first link
                    int firstLinkEndIndex = response.indexOf("\"", firstLinkStartIndex);
                    if (firstLinkStartIndex != -1 && firstLinkEndIndex != -1 && firstLinkEndIndex < response.length()) {
                        firstLink = response.substring(firstLinkStartIndex, firstLinkEndIndex);
                    }
                    Log.info("CheckLanveLio", "first link is:" + firstLink);

                    //get second link if has
                    int secondLinkStartIndex = response.indexOf("http", firstLinkEndIndex);
                    // The second search starts from firstLinkEndIndex, so it finds the next http
                    // occurrence after the first link's closing quote.
                    int secondLinkEndIndex = response.indexOf("\"", secondLinkStartIndex);
                    if (secondLinkStartIndex != -1 && secondLinkEndIndex != -1 && secondLinkEndIndex < response.length()) {
                        secondLink = response.substring(secondLinkStartIndex, secondLinkEndIndex);
                    }
                    Log.info("CheckLanveLio", "second link is:" + secondLink);
                }

                // A trusted access point is always reported safe; otherwise each link must be
                // empty or start with https. For a page whose first link begins with http: and
                // whose second begins with https:, firstLink fails the test and wifi_unsafe is
                // posted.
                if (isTrustedAP
                        || ((TextUtils.isEmpty(firstLink) || firstLink.startsWith("https")) && (TextUtils.isEmpty(secondLink) || secondLink.startsWith("https")))) {
                    Log.debug("CheckLanveLio", "ssl strip not found");
					// The same event goes to both buses, TmBus2 first, so subscribers on either
					// receive it.
					TmBus2.getInstance().post(new DetectionEvent("ssl_strip_result", "wifi_safe"));
                    TmBus.getDefault().post(new DetectionEvent("ssl_strip_result", "wifi_safe"));
                } else {
                    Log.debug("CheckLanveLio", "ssl strip is found");
					// The MITM check flag is set before the unsafe events are posted.
					WifiCheckPrefs.setMitmCheckEnabled(true);
					TmBus2.getInstance().post(new DetectionEvent("ssl_strip_result", "wifi_unsafe"));
                    TmBus.getDefault().post(new DetectionEvent("ssl_strip_result", "wifi_unsafe"));

                }

            }
        }).start();
    }
}

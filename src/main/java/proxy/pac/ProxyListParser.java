/*
 * Uses a locally served PAC file both to pick proxies for an address and to health-check every
 * proxy it names. selectProxies turns the address into a URI and asks a PAC selector built from
 * ConfigUtils.localPacFileUri, while updatePacFileProxies downloads that file, extracts the
 * host:port pairs after each PROXY keyword and records each pair's health through ConfigUtils.
 */
package proxy.pac;

import crypto.CryptoUtils;

import android.annotation.SuppressLint;
import android.util.Log;

import app.api.ZtnaRepository;

import com.btr.proxy.selector.pac.PacProxySelector;
import com.btr.proxy.selector.pac.UrlPacScriptSource;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.pelsavio.tmws.android.agent.ConfigUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.elvishew.xlog.XLog;

public final class ProxyListParser {

	public static List<Proxy> selectProxies(String str) {
		Log.d("PacFileUtil", "select uri: " + str);
		// Four dot-separated groups of one to three digits followed by a one-to-three-digit port
		// return null without consulting the PAC file.
		if (str.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{1,3}")) {
			return null;
		}
		
		if (str.endsWith(":443") && !str.startsWith("https://")) {
			str = "https://" + str;
		} 
		else if (!str.startsWith("http://") && !str.startsWith("https://")) {
			str = "http://" + str;
		}
		
		try {
			// A new selector and script source are built on every call; any exception, including a
			// malformed URI, is logged and gives null.
			return new PacProxySelector(
							new UrlPacScriptSource(ConfigUtils.localPacFileUri))
							.select(new URI(str));
		} catch (Exception e) {
			XLog.tag("pacFileUtil").nb().e(e);
			return null;
		}
	}

	public static void updatePacFileProxies() {
		try {
			StringBuilder stringBuilder = new StringBuilder();
			URL url = new URL(ConfigUtils.localPacFileUri);
			// Proxy.NO_PROXY makes the PAC download bypass any configured proxy.
			URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection(Proxy.NO_PROXY));
			InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8);
			try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
				String readLine;
				while ((readLine = bufferedReader.readLine()) != null) {
					stringBuilder.append(readLine).append("\n");
				}
			}
			String stringBuilder2 = stringBuilder.toString();
			Matcher matcher = Pattern.compile("PROXY\\s+([a-zA-Z0-9.-]+):([\\d]+)\\s*;?").matcher(stringBuilder2);
			// The set drops repeats, so PROXY proxy1:8080 listed twice is health-checked once.
			HashSet<String> hashSet = new HashSet<>();
			while (matcher.find()) {
				if (matcher.groupCount() > 1) {
					hashSet.add(matcher.group(1) + ":" + matcher.group(2));
				}else {
					hashSet.add(matcher.group(1));
				}
			}
			ZtnaRepository ztnaRepository = new ZtnaRepository();
			for (String str : hashSet) {
				Log.d("PacFileUtil", "updatePacFileProxies checkUrl: " + str);
				// Each health result, true or false, is stored per host:port in the success
				// callback, and errors are only logged.
				ztnaRepository.checkProxyHealth(str).subscribe(bool -> {
							Log.d("PacFileUtil", "updatePacFileProxies checkUrl result: " + bool);
							ConfigUtils.setPacFileProxyState(str, bool);},
						th -> Log.e("PacFileUtil", CryptoUtils.newBuilder("updatePacFileProxies checkUrl error: ").append(th.toString()).toString()));
			}
		} catch (Exception e) {
			Log.e("PacFileUtil", "updatePacFileProxies error: " + e);
		}
	}

	@SuppressLint("CheckResult")
	public static void refreshPacFileAsync() {
		// Runs the download and the health checks on a new thread so the caller does not wait on
		// the network.
		new Thread(ProxyListParser::updatePacFileProxies).start();
	}

}

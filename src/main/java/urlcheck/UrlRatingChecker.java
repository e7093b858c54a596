/*
 * Rates a URL by asking a remote rating server about it. checkUrl splits the URL through TmmsJni,
 * drops the port from the host, skips whitelisted hosts, then calls queryRatingServer. That method
 * builds the request URL natively, sends it with the shared OkHttp client from getHttpClient,
 * reads a 200 body with readBody and parses it through TmmsJni again. A parsed rating is posted as
 * an UrlServerRatingEvent and copied into the caller's BlockInfo. TmmsJni hands back its results
 * in static fields, so each native call and the reads after it run under jniLock or responseLock.
 */
package urlcheck;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.tmmssuite.wtp.urlcheck.jni.TmmsJni;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.event.UrlServerRatingEvent;

import app.zenderen.AppListUtil;
import whitelist.DomainWhitelist;
import app.wtp.WtpHelper;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.risk.BlockInfo;
import app.risk.NetworkConstants;

public class UrlRatingChecker {
	/**
	 * Guards getURLInfo together with the reads of TmmsJni.host and TmmsJni.path after it, so a
	 * concurrent call cannot replace those fields in between.
	 */
	public static final Object jniLock = new Object();
	/**
	 * Guards parseResponse together with the reads of the parsed fields that build a
	 * NetworkConstants.
	 */
	public static final Object responseLock = new Object();

	/**
	 * Shared client, rebuilt by getHttpClient whenever a different timeout is requested;
	 * clientTimeout records the timeout it was built with.
	 */
	public static OkHttpClient httpClient = null;

	public static int clientTimeout = 0;

	static {
		// Loading failures are only printed, so the class still initializes without the native
		// library.
		try {
			System.loadLibrary("tmwtp");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the server gave a rating and it was copied into blockInfo. A null or
	 * empty url, a null blockInfo, an empty or whitelisted host, a nonzero urlInfo, a null path or
	 * no rating all give false.
	 */
	public static boolean checkUrl(String url,int port, BlockInfo blockInfo,
			String WrsServer, int httpTimeout, int source) {

		if (url == null || url.length() <= 0 || blockInfo == null) {
			return false;
		}
		String host = null;
		String path = null;
		int urlInfo = -1;
		synchronized(jniLock) {
			urlInfo = TmmsJni.getURLInfo(url);
			host = TmmsJni.host;
			path = TmmsJni.path;
		}

		if(TextUtils.isEmpty(host)) {
			return false;
		}

		// A host ending in ']' is a bracketed IPv6 literal whose colons are not a port. Example:
		// 'example.com:8080' becomes 'example.com', '[::1]:8080' becomes '[::1]', and '[::1]'
		// stays as it is.
		if(!host.endsWith("]")) {
			int index = host.lastIndexOf(":"); // remove port
			if(index >= 0) {
				host = host.substring(0, index);
			}
		}

		Log.warn("WtpUrlJniHelper", "checkUrlFromRatingServer host: "+host+", path: "+path+", port: "+port+", WRS: "+WrsServer+", timeout: "+httpTimeout);

		// Plain string suffix match, so subdomains of a listed entry skip the server query too.
		for(String noCheckDomain : DomainWhitelist.BLOCK_ALL_FREE_DOMAIN_WHITELIST) {
			if(host.endsWith(noCheckDomain)) {
				Log.debug("WtpUrlJniHelper", "check url return false, host end with " + noCheckDomain);
				return false;
			}
		}

		// Only a zero urlInfo leads to a query.
		if (urlInfo == 0 && path != null) {

			NetworkConstants networkConstants;
			long st = System.currentTimeMillis();
			networkConstants = queryRatingServer(host, path, port, httpTimeout, WrsServer, blockInfo.packageName, blockInfo.source);
			Log.info("WtpUrlJniHelper",
				"checkUrlFromRatingServer cost " + (System.currentTimeMillis() - st) + " ms for " + url);
			if(networkConstants != null) {
				// The event is posted before blockInfo is filled, and it carries the caller's
				// source alongside blockInfo.source.
				EventBus.getDefault().post(new UrlServerRatingEvent(url, blockInfo.appName, blockInfo.packageName, networkConstants.category, networkConstants.score, blockInfo.source, source));
			}

			if (networkConstants != null) {
				blockInfo.copyFrom(networkConstants);
				return true;
			}
		}
		return false;
	}


	/**
	 * Example: 'com.app' with versionName '2.1' gives 'com.app-2.1', and with no version name it
	 * gives 'com.app'. When getPackageInfo finds nothing, the name is returned unchanged, null
	 * included.
	 */
	public static String appendVersion(String packageName){
		PackageInfo packageInfo = getPackageInfo(packageName);
		if(packageInfo != null){
			String version = packageInfo.versionName;
			if (packageName == null || packageName.isEmpty()) {
				packageName = "";
			} else {
				packageName = packageName + "";
				if (version != null && !version.isEmpty()) {
					packageName = packageName + "-";
					packageName = packageName + version;
				}
			}
		}
		return packageName;
	}

	/**
	 * Synchronized so the check and the rebuild of the shared client happen as one step. Calls at
	 * 3000 ms and then 3000 ms reuse one client, and a following call at 5000 ms builds a new one,
	 * so alternating timeouts rebuild each time.
	 */
	public static synchronized OkHttpClient getHttpClient(int timeout){
		if (httpClient == null || clientTimeout != timeout) {
			clientTimeout = timeout;
			httpClient = new OkHttpClient.Builder()
					.retryOnConnectionFailure(true)
					.connectTimeout(timeout, TimeUnit.MILLISECONDS)
					.readTimeout(timeout, TimeUnit.MILLISECONDS)
					.writeTimeout(timeout, TimeUnit.MILLISECONDS)
					.build();
			// Caps the requests running at once on this client at 20.
			httpClient.dispatcher().setMaxRequests(20);
		}
		return httpClient;
	}

	public static PackageInfo getPackageInfo(String packageName) {
		return AppListUtil.getPackageInfo(packageName);
	}

	/**
	 * Any status but 200 gives null, as does a missing response or body; body.string() reads the
	 * whole body into memory.
	 */
	public static String readBody(Response response) throws IllegalStateException, IOException {
		if(response == null){
			Log.error("WtpUrlJniHelper", "response is null");
			return null;
		}

		if(response.code() != 200){
			return null;
		}
		String jsonStr = null;
		ResponseBody body = response.body();
		if(body != null){
			jsonStr = body.string();
		}

		return jsonStr;
	}

	/**
	 * Returns null on an empty host or server, an unusable URL, a non-200 reply, a failed parse or
	 * any caught exception. Network errors are logged with host, port and path instead of being
	 * thrown.
	 */
	public static NetworkConstants queryRatingServer(String host,
			String path, int port, int httpTimeout, String WrsServer, String packageName, String UDID) {
		if (TextUtils.isEmpty(host) || TextUtils.isEmpty(WrsServer)) {
			return null;
		}
		// The native helper builds the full request URL, with the port passed as a decimal string.
		String request = TmmsJni.getRequestURL(host, path, port + "", WrsServer, false);

		if (TextUtils.isEmpty(request)) {
			return null;
		}
		NetworkConstants network = null;
		try {
			Request.Builder builder = new Request.Builder();

			String appIdentifier = appendVersion(packageName);
			String tmufInfo = WtpHelper.INSTANCE.buildEncryptedInfo(appIdentifier,UDID);
			Log.debug("WtpUrlJniHelper", "tmufInfo: " + tmufInfo);
			// The header is left off when the encrypted info is empty.
			if (!TextUtils.isEmpty(tmufInfo)) {
				builder.addHeader("X-TM-UF-INFO", tmufInfo);
			}

			HttpUrl httpUrl = null;
			try {
				httpUrl = HttpUrl.parse(request.replaceFirst("(?<!:)//", "/"));
			} catch (Throwable e) {
				e.printStackTrace();
				return null;
			}
			if(httpUrl == null){
				return null;
			}
			Request httpRequest = builder.url(httpUrl).build();

			OkHttpClient httpClient = getHttpClient(httpTimeout);
			Call call = httpClient.newCall(httpRequest);
			Response httpResp = FirebasePerfOkHttpClient.execute(call);
			String jsonRespozne = readBody(httpResp);
			if (!TextUtils.isEmpty(jsonRespozne)) {
				synchronized(responseLock) {
					// Only a parse result of 0 yields a rating, and the fields are read while
					// responseLock is still held.
					if (TmmsJni.parseResponse(jsonRespozne) == 0) {
						network = new NetworkConstants(TmmsJni.type,
								TmmsJni.score, TmmsJni.risk, TmmsJni.wildcardLevel,
								TmmsJni.timeToLive);
					}
				}
			}
			httpResp.close();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			Log.warn("WtpUrlJniHelper", String.format(Locale.ENGLISH, "Time out to check %s:%d%s", host, port, path != null ? path : ""));
		} catch (SocketException e) {
			String errMsg = e.getMessage();
			// A SocketException without a message is not logged.
			if(errMsg != null) {
				Log.warn("WtpUrlJniHelper", errMsg + String.format(Locale.ENGLISH, " for %s:%d%s", host, port, path != null ? path : ""));
			}
		} catch (IOException e){
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return network;
	}

}

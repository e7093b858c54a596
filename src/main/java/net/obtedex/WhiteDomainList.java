/*
 * Loads an allow-list of domains from an asset, one AES-encrypted hex line per entry, and reports
 * whether a domain or any of its parent domains is on the list. load decrypts each line with a
 * PBKDF2-derived key through AesCrypto. isWhiteDomain returns false until at least one entry is
 * loaded.
 */
package net.obtedex;

import android.text.TextUtils;

import app.crypto.AesCrypto;
import app.zenderen.GlobalState;

import com.pelsavio.android.base.util.Log;

import app.support.BackgroundExecutor;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashSet;

public class WhiteDomainList {

	public static HashSet<String> whiteDomains;

	public static synchronized boolean isWhiteDomain(String domain) {
		if (whiteDomains == null || whiteDomains.size() == 0) return false;
		if (TextUtils.isEmpty(domain)) return false;

		// Names under this suffix match without a look at the set.
		if (domain.endsWith(".vendor.example") || domain.contains(".vendor.example.")) {
			return true;
		}

		if (whiteDomains.contains(domain))
			return true;

		// Checks every parent domain by dropping the leftmost label.
		for (int d = 0; d >= 0; ) {
			d = domain.indexOf(".");
			if (d >= 0) {
				domain = domain.substring(d + 1);
				if (whiteDomains.contains(domain))
					return true;
			}
		}

		return false;
	}

	/**
	 * Both methods lock the class, so isWhiteDomain calls wait while load runs on the background
	 * thread.
	 */
	public static synchronized void loadAsync() {
		BackgroundExecutor.getInstance().getExecutor().execute(WhiteDomainList::load);
	}

	public static synchronized void load() {
		// The existing set is reused, so repeated loads add entries and never remove any.
		if (whiteDomains == null) whiteDomains = new HashSet<>();

		try {
			InputStream is = GlobalState.getContext().getAssets().open("white_domain.ptn");
			LineNumberReader reader = new LineNumberReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (TextUtils.isEmpty(line) || line.startsWith("#")) continue;
				// The catch sits outside the loop, so a BadPaddingException from any line skips
				// all the lines after it.
				line = AesCrypto.decrypt("KEY_SEED_PLACEHOLDER", line, true);
				whiteDomains.add(line);
				Log.verbose("WhiteDomain", line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

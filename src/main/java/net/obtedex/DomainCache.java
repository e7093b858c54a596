/*
 * Caches network info per base domain in a LastUsedMap capped at 1000 entries, and tracks bursts
 * of requests per uid. store and lookup both reduce the domain through getBaseDomain, so all
 * subdomains share one entry. Every method that reads or changes the static state is synchronized
 * on the class.
 */
package net.obtedex;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.pelsavio.android.base.util.LastUsedMap;

import app.risk.NetworkConstants;

public class DomainCache {

	public static LastUsedMap<String, NetworkConstants> cache = new LastUsedMap<>(1000, true);
	public static SparseArray<Long> lastRequestTimes = new SparseArray<>();
	public static SparseIntArray requestCounts = new SparseIntArray();

	public static synchronized void store(String domain, NetworkConstants info) {
		// Domains containing this text are never stored.
		if (domain.contains("testsite.example")) return;

		domain = getBaseDomain(domain);
		DomainCache.cache.put(domain, info);
	}

	// Limits a uid after more than four requests, each within 200 ms of the one before.
	public static synchronized boolean isRateLimited(int uid) {
		if (uid < 0) return false;
		long now = System.currentTimeMillis();
		long lastRequestTime = lastRequestTimes.get(uid, 0L);
		int requestCount = requestCounts.get(uid, 0);

		boolean rateLimit = false;
		// E.g. calls 100 ms apart give counts 0, 1, 2, 3, 4, 5, so the sixth call is the first one
		// limited; a gap of more than 200 ms resets the count to 0. Negative uids are never
		// limited.
		if (now - lastRequestTime <= 200) {
			requestCount++;
			if (requestCount > 4) rateLimit = true;
		} else {
			requestCount = 0;
		}
		// The time is recorded even when the call is limited, so rapid calls keep being limited.
		lastRequestTimes.put(uid, now);
		requestCounts.put(uid, requestCount);
		return rateLimit;
	}

	public static synchronized void clear() {
		cache.clear();
	}

	// Keeps the last two labels, or the last three when the second-to-last has at most three characters.
	public static String getBaseDomain(String domain) {
		String[] parts = domain.split("\\.");
		if (parts.length >= 3) {
			if (parts[parts.length - 2].length() > 3) {
				domain = parts[parts.length - 2] + "." + parts[parts.length - 1];
			} else {
				domain = parts[parts.length - 3] + "." + parts[parts.length - 2] + "." + parts[parts.length - 1];
			}
		}
		return domain;
	}

	public static synchronized NetworkConstants lookup(String domain) {
		domain = getBaseDomain(domain);
		return DomainCache.cache.get(domain);
	}
}

/*
 * Shares one WebCache query per host among concurrent callers. acquire returns the live checker
 * for a host or registers a new one, and counts holders in refCount. connect runs the query on the
 * first call only, then each call drops one reference. At zero the checker leaves the map, so the
 * next acquire starts a fresh query.
 */
package net.obtedex;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.common.vpn.VpnUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.risk.BlockInfo;
import webcache.WebCache;

public class DomainChecker {
	private static final String TAG = "DomainChecker";

	/**
	 * Keyed by host only, so a later acquire with a different port reuses the checker built with
	 * the first port.
	 */
	public static Map<String, DomainChecker> instances = new HashMap<>();
	public static final Object lock = new Object();
	public String host;
	public int port = -1;
	public BlockInfo session;
	/**
	 * Starts at 1 for the caller that creates the checker; acquire adds one for each later caller.
	 */
	public AtomicInteger refCount = new AtomicInteger(1);
	public boolean started = false;

	public DomainChecker(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public static DomainChecker acquire(String host, int port) {
		synchronized (lock) {
			DomainChecker checker;
			if (instances.containsKey(host)) {
				Log.debug(TAG, "get alive DomainChecker for " + host);
				checker = instances.get(host);
				checker.refCount.getAndIncrement();
			} else {
				checker = new DomainChecker(host, port);
				instances.put(host, checker);
			}

			return checker;
		}
	}

	public static BlockInfo acquireSession(String host, int port, int pid) {
		return DomainChecker.acquire(host, port).connect(pid);
	}

	public static void release(String host) {
		synchronized (lock) {
			instances.remove(host);
		}
	}

	// The query runs only once per checker; the last holder removes it from the shared map.
	public final BlockInfo connect(int pid) {
		// Other holders wait here until the first query finishes, then return its session.
		synchronized (this) {
			if (!started) {
				started = true;
				boolean verbose = false;
				String connection = VpnUtil.getProtocolPrefix(port) + host;
				session = WebCache.query(connection,
					verbose,
					VpnUtil.defaultProxyPort,
					true,
					true,
					port,
					true,
					VpnUtil.getPortType(port),
					VpnUtil.getPackageForUid(pid),
					false);
			}
		}

		// The decrement happens outside the lock; the count reaches zero only if each acquire is
		// matched by exactly one connect.
		if (this.refCount.decrementAndGet() <= 0) {
			Log.debug(TAG, "remove DomainChecker for " + host+", ref: " + refCount.get());
			DomainChecker.release(host);
		}

		return session;
	}
}

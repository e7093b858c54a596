/*
 * Keeps an in-memory map from URL prefixes to BlockInfo results, backed by rows in CacheDatabase,
 * and answers lookups for full URLs. put trims a URL to the number of segments set by the entry's
 * wildcard level and keeps the rest as the entry's suffix. It then writes the row to storage and
 * records that level under the host in portIndex. getEntry reads the host's levels, rebuilds a
 * candidate prefix for each and returns the first live match; once an entry's lifetime has passed
 * it deletes the entry from memory, index and storage. The constructor starts a background load
 * that feeds stored rows back through addEntry.
 */
package webcache;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.android.base.util.Log;

import app.cachedb.CacheDatabase;
import app.zenderen.GlobalState;
import app.wtp.WtpHelper;
import app.crypto2.UrlUtils;
import entity.CacheEntry;
import app.risk.BlockInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class UrlCache {

    /**
     * Upper bound on cacheEntries, also used as the map's initial capacity; put evicts to stay
     * under it while addEntry drops new rows instead.
     */
    public int maxEntries = 10000;
    /**
     * Insertion order makes the first iterated entry the oldest one, which is the one evictOldest
     * removes.
     */
    public LinkedHashMap<String, BlockInfo> cacheEntries = null;
    /**
     * Maps each host to the sorted set of wildcard levels stored for it, so getEntry tries only
     * prefix lengths that exist for that host; a host is removed once its set empties.
     */
    public HashMap<String, TreeSet<Integer>> portIndex = null;
    /**
     * Maps a URL to the time in milliseconds after which isWhiteListed stops accepting it.
     */
    public HashMap<String, Long> whiteList = null;

    public UrlCache() {
        cacheEntries = new LinkedHashMap<>(maxEntries);
        portIndex = new HashMap<>();
        whiteList = new HashMap<>();
        // Returns before any row is read, since the load runs on its own thread.
        loadFromStorage();
    }

    /**
     * Used by the background load: when the map is full the row is dropped rather than evicting,
     * so at most maxEntries rows are restored.
     */
    public final synchronized void addEntry(String url, CacheEntry entry) {
        if(url == null || entry == null) {
            return;
        }
        if(cacheEntries.size() >= maxEntries) {
            return;
        }

        UrlUtils utils = UrlUtils.INSTANCE;
        url = utils.removeTrailingSlash(url);

        insertEntry(url, entry);

        // Registers the level under the URL's host so getEntry will try this prefix length.
        addPortIndex(url, entry.getWildcardLevel());
    }

    /**
     * Stores a result and returns true only when nothing was mapped under the protocol-prefixed
     * key. Returns false without storing when there is no app context, an argument is null, the
     * time to live is not positive, or the map is full and eviction fails.
     */
    public synchronized boolean put(String url, int port, boolean appendPort, BlockInfo entry) {
        Context context = WtpHelper.INSTANCE.getAppContext();
        if(context == null) {
            return false;
        }

        if(url == null || entry == null) {
            return false;
        }

        if(entry.timeToLive <= 0) {
            return false;
        }

        // Port 80 is never appended, so a URL on port 80 keeps the same form as one given without
        // a port; a.com on port 8443 becomes a.com:8443.
        if (appendPort && port != 80) {
            url += ":" + port;
        }
        UrlUtils utils = UrlUtils.INSTANCE;
        url = utils.removeTrailingSlash(url);
        //获取需索引的url部分
        String key = utils.trimToSegments(url, entry.wildcardLevel);
        // An existing key is replaced rather than counted, so eviction is needed only for new
        // keys; its stored row, named by key plus the old suffix, is deleted first.
        if (cacheEntries.containsKey(key)) {
            BlockInfo be = cacheEntries.remove(key);
            if (be == null) {
                return false;
            }
            //delete from cache
            deleteFromStorage(key + be.suffix);
        } else {
            //如果大于等于最大总条数，则删除最早的一条记录；如果没删成功，插入失败
            if(cacheEntries.size() >= maxEntries) {
                if(!evictOldest()) {
                    return false;
                }
            }
        }

        // The part of url past the key's length becomes the suffix: for url a.com/x/y and key
        // a.com/x that is /y, and key plus suffix later names the stored row.
        entry.suffix = url.substring(key.length());

        // Age is measured from this write; getEntry expires the entry once that age passes its
        // lifetime.
        entry.timestamp = System.currentTimeMillis();

        //save to cache
        saveToStorage(utils.addProtocolForUrl(url, port), entry);
        //add port index
        addPortIndex(url, entry.wildcardLevel);

        // The map key is the protocol-prefixed prefix, while storage above holds the
        // protocol-prefixed full URL.
        return cacheEntries.put(utils.addProtocolForUrl(key, port), entry) == null;
    }

    /**
     * Copies a live cached result into be and returns true; returns false and leaves be unchanged
     * when nothing usable is found. The port is appended as in put so both build the same URL.
     */
    public synchronized boolean fillEntry(String url, int port, boolean appendPort, BlockInfo be) {
        if(url == null || be == null) {
            return false;
        }

        if(appendPort && port != 80) {
            url += ":" + port;
        }

        UrlUtils utils = UrlUtils.INSTANCE;
        url = utils.removeTrailingSlash(url);
        // getEntry may remove an expired entry as a side effect of this lookup.
        BlockInfo cachedEntry = getEntry(url, port);
        if(cachedEntry != null) {
            copyFrom(be, cachedEntry);
            return true;
        }

        return false;
    }

    /**
     * Tries the host's indexed levels from smallest to largest, then the full protocol-prefixed
     * URL. Returns null when the host has no indexed levels, even before that fallback, and also
     * when the match has expired or its category has a reserved octet.
     */
    public final BlockInfo getEntry(String url, int port) {
        if(TextUtils.isEmpty(url)) {
            return null;
        }

        //2.解析域名部分
        UrlUtils utils = UrlUtils.INSTANCE;
        String host = utils.getHostFromUrl(url);
        if(TextUtils.isEmpty(host)) {
            return null;
        }

        host = host.trim();

        //3.分割url
        String[] segments = url.trim().split("/");
        if(segments.length == 0) {
            return null;
        }

        int urlLength = segments.length;

        BlockInfo cachedEntry = null;
        String matchedKey = "";
        int matchedLevel = -1;
        //遍历通配级别, 从最短的URL前缀开始匹配
        TreeSet<Integer> hostPorts = portIndex.get(host);
        if(hostPorts != null && !hostPorts.isEmpty()){
            // TreeSet iterates in ascending order, so the shortest matching prefix wins.
            for(int level : hostPorts) {
                //URL segment长度=level+1
                int cnt=level+1;
                //无效级别
                if(cnt > urlLength) {
                    continue;
                }

                //重构URL segment的字符串形式
                StringBuilder sb = new StringBuilder();
                if(port == 80 || port == 8080){
                    sb.append("http://");
                }else if(port == 443){
                    sb.append("https://");
                }
                for(int i=0; i<cnt; i++) {
                    if(i>0){
                        sb.append("/");
                    }
                    sb.append(segments[i]);
                }

                //查找缓存
                if(cacheEntries.containsKey(sb.toString())) {
                    cachedEntry = cacheEntries.get(sb.toString());
                    matchedKey = sb.toString();
                    matchedLevel = level;
                    break;
                }
            }
        }  else {
            return null;
        }

        //如果URL找不到，可能因为没带协议号，尝试带协议号再去匹配一遍
        if(cachedEntry == null) {
            url = utils.addProtocolForUrl(url, port);
            // matchedLevel stays -1 when the hit comes from this fallback.
            if(cacheEntries.containsKey(url)) {
                cachedEntry = cacheEntries.get(url);
                matchedKey = url;
            }
        }

        if(cachedEntry != null) {
            // Lifetime is timeToLive but never less than 2100000 ms: an entry with timeToLive 1000
            // still lives 2100000 ms, so one stored 2200000 ms ago is expired.
            long duration = Math.max(2100000L, cachedEntry.timeToLive);
            if(cachedEntry.timeToLive <= 0 || System.currentTimeMillis() - cachedEntry.timestamp > duration) {
                // Expired entries are removed on read; the method then falls through and returns
                // null.
                cacheEntries.remove(matchedKey);

                //remove level from port index, unless another entry of the host keeps it
                if(!levelSharedByOther(url, matchedKey, matchedLevel)) {
                    removePortIndex(url, matchedLevel);
                }
                //delete from cache file
                deleteFromStorage(matchedKey + cachedEntry.suffix);
            }else {
                // The entry stays cached but is not reported while its category carries a reserved
                // octet.
                if(utils.hasReservedOctet(cachedEntry.category)){
                    //预留位置查询拦截
                    return null;
                }
                return cachedEntry;
            }
        }

        return null;
    }

    /**
     * Converts a stored row to a BlockInfo keyed by its trimmed URL prefix, without checking size
     * or touching the index; addEntry does both around this call.
     */
    public final void insertEntry(String url, CacheEntry entry) {
        BlockInfo be = new BlockInfo();
        be.category = entry.getType();
        be.category = entry.getCategory();
        be.risk = entry.getLevel();
        be.score = entry.getScore();
        be.wildcardLevel = entry.getWildcardLevel();
        // Keeps the row's creation time, so a restored entry ages from when it was first stored,
        // not from the load.
        be.timestamp = entry.getDateCreated();
        be.timeToLive = entry.getTtl();

        UrlUtils utils = UrlUtils.INSTANCE;
        String key = utils.trimToSegments(url, be.wildcardLevel);

        be.suffix = url.substring(key.length());

        cacheEntries.put(key, be);
    }

    /**
     * Nothing is written when there is no app context, leaving the entry only in memory.
     */
    public final void saveToStorage(String key, BlockInfo be) {
        Context context = WtpHelper.INSTANCE.getAppContext();
        if(context == null) {
            return;
        }

        CacheDatabase db = CacheDatabase.of(context);
        db.saveEntry(key, be);
    }

    /**
     * Skipped when there is no app context, in which case the row stays in storage.
     */
    public final void deleteFromStorage(String key) {
        Context context = WtpHelper.INSTANCE.getAppContext();
        if(context == null) {
            return;
        }

        CacheDatabase db = CacheDatabase.of(context);
        db.deleteEntry(key);
    }

    /**
     * Removes the first entry in insertion order from memory, index and storage. Returns true only
     * when an entry was actually removed, and false when there is no context or the map is empty.
     */
    public final boolean evictOldest() {
        if (WtpHelper.INSTANCE.getAppContext() == null) {
            return false;
        }

        Iterator<Map.Entry<String, BlockInfo>> it = cacheEntries.entrySet().iterator();
        if(it.hasNext()) {
            Map.Entry<String, BlockInfo> entry = it.next();
            String url = entry.getKey();
            BlockInfo be = entry.getValue();
            String fullUrl = url + be.suffix;
            // The index level is kept while another entry with the same host and level remains.
            if(!levelSharedByOther(fullUrl, url, be.wildcardLevel)) {
                removePortIndex(fullUrl, be.wildcardLevel);
            }

            if(!TextUtils.isEmpty(url)) {
                BlockInfo rb = cacheEntries.remove(url);
                if(rb != null) {
                    deleteFromStorage(fullUrl);

                    return true;
                }
                return false;
            }
        }

        return false;
    }

    /**
     * Scans every entry except skipKey for one at the same level whose host, read from key plus
     * suffix, equals url's host; this linear scan runs on each eviction and expiry.
     */
    private boolean levelSharedByOther(String url, String skipKey, int level) {
        String host = UrlUtils.INSTANCE.getHostFromUrl(url);
        if(host == null) return false;
        host = host.trim();
        for(Map.Entry<String, BlockInfo> e : cacheEntries.entrySet()) {
            if(TextUtils.equals(e.getKey(), skipKey) || e.getValue().wildcardLevel != level) continue;
            String other = UrlUtils.INSTANCE.getHostFromUrl(e.getKey() + e.getValue().suffix);
            if(other != null && host.equals(other.trim())) return true;
        }
        return false;
    }

    /**
     * Expired rows are deleted from storage; live rows are added to memory. These writes are
     * synchronized with put and getEntry through addEntry.
     */
    public final void loadFromStorage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses GlobalState's context, while storage writes elsewhere use WtpHelper's; with
                // no context nothing is loaded.
                Context context = GlobalState.getContext();
                if(context == null) {
                    return;
                }

                // An exception ends the load at the failing row; rows handled before it stay
                // loaded or deleted.
                try {
                    CacheDatabase db = CacheDatabase.of(context);
                    List<CacheEntry> entries = db.loadEntries();
                    if(entries != null && entries.size() > 0) {
                        for(CacheEntry entry : entries) {
                            long dateCreated = entry.getDateCreated();
                            long currentTime = System.currentTimeMillis();
                            long duration = Math.max(2100000L, entry.getTtl());
                            // Same expiry rule as getEntry, measured from the row's creation time.
                            if(entry.getTtl() <= 0 || currentTime - dateCreated > duration) {
                                deleteEntryFrom(UrlCache.this, entry.getUrl());
                            }else {
                                addEntryFrom(UrlCache.this, entry.getUrl(), entry);
                            }
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Copies each field of the second argument into the first and marks the first as a cache hit;
     * fillEntry passes the caller's object first.
     */
    public final void copyFrom(BlockInfo from, BlockInfo to) {
        from.category = to.category;
        from.score = to.score;
        from.risk = to.risk;
        from.wildcardLevel = to.wildcardLevel;
        from.timeToLive = to.timeToLive;
        from.timestamp = to.timestamp;
        from.category = to.category;
        from.suffix = to.suffix;

        from.cacheHit = true;
    }

    /**
     * 只用于加载方法使用
     * @param cache
     * @param url
     * @param entry
     */
    public static void addEntryFrom(UrlCache cache, String url, CacheEntry entry) {
        cache.addEntry(url, entry);
    }

    /**
     * 只用于加载方法使用
     * @param cache
     * @param url
     */
    public static void deleteEntryFrom(UrlCache cache, String url) {
        cache.deleteFromStorage(url);
    }

    /**
     * An expired URL is removed during the check, so it reports false and is gone from the map
     * afterwards.
     */
    public synchronized boolean isWhiteListed(String url) {
        if(url == null || url.isEmpty()) {
            return false;
        }
        url = UrlUtils.INSTANCE.removeTrailingSlash(url);
        Log.error("WtpCache", "check url in white list:"+url);
        if(whiteList.containsKey(url)) {
            long expired = this.whiteList.get(url);
            if(expired <= System.currentTimeMillis()) {
                whiteList.remove(url);
                return false;
            }
            return true;
        }
        return false;
    }

    //***************************port index*********************************//
    /**
     * 解析域名并添加通配级别
     * @param url
     */
    public final void addPortIndex(String url, int level) {
        // Does nothing when no host can be read, so such an entry is never reached through the
        // level walk in getEntry.
        String host = UrlUtils.INSTANCE.getHostFromUrl(url);
        if(host == null || host.trim().isEmpty()) return;
        host = host.trim();

        TreeSet<Integer> hostPorts = portIndex.get(host);
        //存在记录，添加记录
        if(hostPorts != null) {
            hostPorts.add(level);
        }else {
        //不存在记录，创建记录
            hostPorts = new TreeSet<>();
            hostPorts.add(level);
            portIndex.put(host, hostPorts);
        }
    }

    /**
     * Dropping the host once its set is empty makes getEntry return null for that host at once.
     */
    public final void removePortIndex(String url, int level) {
        String host = UrlUtils.INSTANCE.getHostFromUrl(url);
        if(host == null || host.trim().isEmpty()) return;

        host = host.trim();

        TreeSet<Integer> hostPorts = portIndex.get(host);
        if(hostPorts != null) {
            //移除level
            hostPorts.remove(level);

            //如果level列表为空，移除key
            if(hostPorts.isEmpty()) {
                portIndex.remove(host);
            }
        }
    }
}

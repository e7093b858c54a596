/*
 * Keeps two static per-app registries, one of timestamps and one of fake IP aliases, each as a
 * list of single-key maps, plus a domain tree for name lookups. Lookups return the first match in
 * insertion order, so when an id was added more than once the oldest alias wins until removeAlias
 * clears them all. The synchronized methods lock DomainCache.class, while lookupDomain locks the
 * separate lock object, so the two do not exclude each other.
 */
package app.context;

import com.pelsavio.domaintree4j.Domaintree4j;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared static state. The lists are plain ArrayLists, so the methods that walk or change them
 * hold the class lock.
 */
public final class DomainCache {
    public static final Object lock = new Object();
    /**
     * Has to be assigned before lookupDomain runs, and calls on it are serialised by lock.
     */
    public static Domaintree4j domainTree;
    // app_id -> timestamp
    public static final ArrayList timedEntries   = new ArrayList<ConcurrentHashMap<Integer, Long>>();
    // app_id -> fake_ip
    public static final ArrayList aliasEntries   = new ArrayList<ConcurrentHashMap<Integer, Integer>>();

    /**
     * Returns null when no alias map holds app_id; addEntry stores no null aliases, so null means
     * absent.
     */
    public static synchronized Integer lookupAlias(Integer app_id){
        for (Object aliasEntry : aliasEntries) {
            Map<Integer, Integer> entry = (Map<Integer, Integer>)aliasEntry;
            if(entry.containsKey(app_id)){
                return entry.get(app_id);
            }
        }
        return null;
    }

    public static String lookupDomain(String domain){
        synchronized (lock) {
            return domainTree.lookup(domain);
        }
    }

    /**
     * Each call appends new single-entry maps, so repeated adds for one id pile up. Removal clears
     * the keys and drops maps left empty from the lists.
     */
    public static synchronized void addEntry(Integer app_id, Integer fake_ip) {
        // The timestamp map is added even when fake_ip is null, so containsEntry reports the id
        // whether or not an alias exists.
        Long timeStamp = System.currentTimeMillis();
        ConcurrentHashMap<Integer, Long> entry1 = new ConcurrentHashMap<>();
        entry1.put(app_id, timeStamp);
        if(fake_ip != null) {
            ConcurrentHashMap<Integer, Integer> entry2 = new ConcurrentHashMap<>();
            entry2.put(app_id, fake_ip);
            aliasEntries.add(entry2);
        }
        timedEntries.add(entry1);
    }

    public static synchronized void removeAlias(Integer app_id){
        // Removes app_id from every map, not just the first. The iterator's own remove lets the
        // list shrink during the walk without a ConcurrentModificationException.
        for (Iterator it = aliasEntries.iterator(); it.hasNext(); ) {
            Map<Integer, Integer> entry = (Map<Integer, Integer>) it.next();
            if (entry.containsKey(app_id)) {
                entry.remove(app_id);
                if (entry.isEmpty()) {
                    it.remove();
                }
            }
        }
    }

    public static synchronized Boolean containsEntry(Integer app_id){
        for (Object timedEntry : timedEntries) {
            Map<Integer, Long> entry = (Map<Integer, Long>) timedEntry;
            if (entry.containsKey(app_id)) {
                return true;
            }
        }
        return false;
    }

    public static synchronized void removeEntry(Integer app_id) {
        for (Iterator it = timedEntries.iterator(); it.hasNext(); ) {
            Map<Integer, Long> entry = (Map<Integer, Long>) it.next();
            if (entry.containsKey(app_id)) {
                entry.remove(app_id);
                if (entry.isEmpty()) {
                    it.remove();
                }
            }
        }
    }
}

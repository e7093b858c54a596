/*
 * Process-wide store of compiled URL patterns, held in lists keyed by an integer collection type.
 * Only keys 0, 1, 2, 3, 10 and 12 exist, each created empty in the constructor. Each pattern is
 * tagged with a package name or entry id, and remove and replace by that tag act only on the first
 * match. Every method except createPattern is synchronized on the instance. get returns the live
 * list, so a caller that iterates it must hold the same lock, as UrlMatcher does.
 */
package app.urlfilter;

import android.util.SparseArray;

import entity.BwListEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PatternCache {

    public static PatternCache instance;

    /**
     * SparseArray.get returns null for a key that was never put, so add2, clear2, remove and
     * replaceAll throw NullPointerException for any type outside the six keys.
     */
    public SparseArray<List<UrlPatterns.CompiledPattern>> entries = new SparseArray<List<UrlPatterns.CompiledPattern>>();

    public PatternCache() {
        List<UrlPatterns.CompiledPattern> all = new ArrayList<UrlPatterns.CompiledPattern>();
        List<UrlPatterns.CompiledPattern> mobile = new ArrayList<UrlPatterns.CompiledPattern>();
        List<UrlPatterns.CompiledPattern> block = new ArrayList<UrlPatterns.CompiledPattern>();
        List<UrlPatterns.CompiledPattern> allow = new ArrayList<UrlPatterns.CompiledPattern>();
        List<UrlPatterns.CompiledPattern> ai = new ArrayList<UrlPatterns.CompiledPattern>();
        List<UrlPatterns.CompiledPattern> kids = new ArrayList<UrlPatterns.CompiledPattern>();
        entries.put(12, ai);
        entries.put(10, kids);
        entries.put(2, block);
        entries.put(0, all);
        entries.put(3, allow);
        entries.put(1, mobile);
    }

    /**
     * Created on first use; the static synchronized method locks the class, so concurrent first
     * calls still produce only one instance.
     */
    public synchronized static PatternCache getInstance() {
        if (instance == null) {
            instance = new PatternCache();
        }
        return instance;
    }

    /**
     * Adds a new URL to the pattern cache
     *
     * @param pattern URL to add to the cache
     * @param packageName the package name associated with <code>pattern</code>
     */
    public synchronized void add2(int type, String pattern, String packageName) {
        entries.get(type).add(createPattern(pattern, packageName));
    }

    /**
     * Clears the cache for the given collection.
     *
     * @param key the collection to clear
     */
    public synchronized void clear2(int key) {
        entries.get(key).clear();
    }

    public final UrlPatterns.CompiledPattern createPattern(String pattern, String packageName) {
        UrlPatterns.CompiledPattern result = UrlPatterns.parse(pattern);
        // parse builds a new CompiledPattern on each call, so setting the tag here affects only
        // this entry.
        result.packageName = packageName;
        return result;
    }

    /**
     * Removes only the first pattern whose tag equals pkgName and leaves later duplicates in
     * place.
     */
    public synchronized void remove(int type, String pkgName) {
        List<UrlPatterns.CompiledPattern> list = entries.get(type);
        Iterator<UrlPatterns.CompiledPattern> iterator = list.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            UrlPatterns.CompiledPattern next = iterator.next();
            if (next.packageName.equals(pkgName)) {
                // The list is changed directly rather than through the iterator, so the loop must
                // break right away; a further next() would throw ConcurrentModificationException.
                list.remove(index);
                break;
            } else {
                index++;
            }
        }
    }

    /**
     * Returns the cached URLs associated with the collection identified by <code>type</code>.
     *
     * @param type the collection to return
     * @return URLs from that collection.
     */
    public synchronized List<UrlPatterns.CompiledPattern> get(int type) {
        return entries.get(type);
    }

    public synchronized void replaceAll(int key,List<BwListEntry> packages){
        List<UrlPatterns.CompiledPattern> list = entries.get(key);

        // Existing patterns are dropped first, then each entry's URL is compiled and tagged with
        // its id, keeping the input order.
        list.clear();
        for (BwListEntry item : packages) {
            list.add(createPattern(item.getUrl(), item.getId()));
        }

    }

    /**
     * Recompiles the pattern of the first entry tagged with the given list name, in place. Any
     * exception, such as one from an unknown type, is printed and swallowed, and the list stays as
     * it was.
     */
    public synchronized void replace(int type, String list, String pattern){
        try {
            List<UrlPatterns.CompiledPattern> patterns = entries.get(type);
            Iterator<UrlPatterns.CompiledPattern> iterator = patterns.iterator();

            int index = 0;

            while (iterator.hasNext()) {
                UrlPatterns.CompiledPattern next = iterator.next();
                if (next.packageName.equals(list)) {
                    patterns.set(index, createPattern(pattern,list));
                    break;
                }
                index++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package app.context;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IpAddressMapper {
    /**
     * netmasks[n] has the top n bits set, so the index is the prefix length; for example,
     * netmasks[24] = 0xFFFFFF00.
     */
    public static final int[] netmasks = {0x00000000, 0x80000000, 0xC0000000, 0xE0000000,
                                     0xF0000000, 0xF8000000, 0xFC000000, 0xFE000000,
                                     0xFF000000, 0xFF800000, 0xFFC00000, 0xFFE00000,
                                     0xFFF00000, 0xFFF80000, 0xFFFC0000, 0xFFFE0000,
                                     0xFFFF0000, 0xFFFF8000, 0xFFFFC000, 0xFFFFE000,
                                     0xFFFFF000, 0xFFFFF800, 0xFFFFFC00, 0xFFFFFE00,
                                     0xFFFFFF00, 0xFFFFFF80, 0xFFFFFFC0, 0xFFFFFFE0,
                                     0xFFFFFFF0, 0xFFFFFFF8, 0xFFFFFFFC, 0xFFFFFFFE,
                                     0xFFFFFFFF};
    //src: 100.64.1.1-100.65.1.1
    public static final int[] ipRanges= new int[]{(100<<24)+(64<<16)+(1<<8)+1,
                                             (100<<24)+(65<<16)+(1<<8)+1};

    public static final ArrayList prefixTables = new ArrayList<ConcurrentHashMap<Integer, String>>(33);
    public static final ArrayList prefixTablesSnapshot = new ArrayList<ConcurrentHashMap<Integer, String>>(33);
    public static ConcurrentHashMap<String,Integer> nameToFakeIp = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Integer,String> fakeIpToName = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Integer,Integer> fakeIpToReal = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Integer,Integer> realToFakeIp = new ConcurrentHashMap<>();

    /**
     * Returns the existing fake IP for realIp when there is one, so repeat calls give the same
     * answer. Otherwise it takes the lowest free pool address, or returns -1 once all 60,000 are
     * taken.
     */
    public static int allocateFakeIp(int realIp) {
        int contFakeIp = getFakeIp(realIp);
        if(contFakeIp != -1) {
            return contFakeIp;
        }
        else {
            for (int fip = ipRanges[0]; fip < ipRanges[0] + 60 * 1000; fip++) {
                if (fip != 0) {
                    if (!fakeIpToName.containsKey(fip) && !fakeIpToReal.containsKey(fip)) {
                        realToFakeIp.put(realIp, fip);
                        fakeIpToReal.put(fip, realIp);
                        return fip;
                    }
                }
            }
            return -1;
        }
    }

    public static int insertPrefix(int ip, int cidr, String name){
        int prefix;
        if(cidr < 0 || cidr > 32) return -1;
        else{
            prefix = ip & netmasks[cidr];
        }

        if(prefixTables.get(cidr) == null){
            prefixTables.add(cidr, new ConcurrentHashMap<Integer, String>());
        }
        Map<Integer, String> table = (Map<Integer, String>)prefixTables.get(cidr);
        table.put(prefix, name);
        return 0;
    }

    public static void initPrefixTables(){
        for(int cidr = 0; cidr <= 32; cidr++){
            prefixTables.add(cidr, new ConcurrentHashMap<Integer, String>());
        }
    }

    /**
     * Returns without change when name already has a fake IP. When the pool is full the name stays
     * unmapped, and getFakeIpByName then returns -1.
     */
    public static void mapNameToFakeIp(String name) {
        if(nameToFakeIp.containsKey(name)) return;
        else{
            for (int fip = ipRanges[0]; fip < ipRanges[0] + 60 * 1000; fip++) {
                if (fip != 0){
                    if (!fakeIpToReal.containsKey(fip) && !fakeIpToName.containsKey(fip)) {
                        fakeIpToName.put(fip, name);
                        nameToFakeIp.put(name, fip);
                        return;
                    }
                }
            }

        }
    }

    /**
     * With incremental set, an already filled snapshot is kept as is. Each slot receives the live
     * table object, not a copy.
     */
    public static void snapshotPrefixTables(boolean incremental){
        if(incremental && prefixTablesSnapshot.size() > 0) return;
        for(int cidr = 0; cidr <= 32; cidr++){
            Map<Integer, String> table = (Map<Integer, String>)prefixTables.get(cidr);
            prefixTablesSnapshot.add(cidr, table);
        }
    }

    public static int getFakeIpByName(String name){
        if(nameToFakeIp.containsKey(name)){
            return nameToFakeIp.get(name);
        }
        else return -1;
    }

    public static String lookupPrefix(int ip){
        int cidr = 32;
        int prefix ;
        while(cidr >= 0) {
            prefix = ip & netmasks[cidr];
            Map<Integer, String> table = (Map<Integer, String>) (prefixTablesSnapshot.get(cidr));
            if(table.containsKey(prefix)){
                return table.get(prefix);
            }
            cidr--;
        }
        return null;
    }

    /**
     * -1 marks a fake IP with no real address.
     */
    public static int getRealIp(int fakeIp){
        if(fakeIpToReal.containsKey(fakeIp)){
            return fakeIpToReal.get(fakeIp);
        }
        else return -1;
    }

    public static int getFakeIp(int realIp){
        if(realToFakeIp.containsKey(realIp)){
            return realToFakeIp.get(realIp);
        }
        else return -1;
    }

    public static String getNameOfFakeIp(int fakeIp) {
        if (fakeIpToName.containsKey(fakeIp)) {
            return fakeIpToName.get(fakeIp);
        }
        else return null;
    }
}

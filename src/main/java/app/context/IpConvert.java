/*
 * Converts between dotted IPv4 text and its 32-bit numeric form, in long and int variants.
 */
package app.context;

public final class IpConvert {
    /**
     * Entry n has the top n bits set, matching a /n prefix length.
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

    //CB00710E => 203.0.113.14
    public static String intToIp(long ip){
        StringBuffer sb=new StringBuffer("");
        sb.append(String.valueOf((ip >>> 24) & 0xFF));
        sb.append(".");
        sb.append(String.valueOf((ip & 0xFFFFFF) >>> 16));
        sb.append(".");
        // Masking before the unsigned shift isolates one octet per step; for example, (0xCB00710E
        // & 0xFFFF) >>> 8 = 0x71 = 113.
        sb.append(String.valueOf((ip & 0xFFFF) >>> 8));
        sb.append(".");
        sb.append(String.valueOf(ip & 0xFF));
        return sb.toString();
    }

    //203.0.113.14 => CB00710E
    public static long ipToLong(String addr){
        long ip = 0x00;

        Long[] ips = new Long[4];

        // Expects at least four dot-separated decimal parts. Fewer parts throw
        // ArrayIndexOutOfBoundsException, non-digits throw NumberFormatException, and extra parts
        // are ignored.
        String[] split = addr.split("\\.");
        for(int i = 0; i<4; i++){
            ips[i] = Long.valueOf(split[i]);
        }
        ip = (ips[0] << 24) + (ips[1]<<16) + (ips[2]<<8) + ips[3];

        return ip;
    }

    //203.0.113.14 => CB00710E
    public static int ipToInt(String addr){
        int ip = 0x00;

        Integer[] ips = new Integer[4];

        String[] split = addr.split("\\.");
        for(int i = 0; i<4; i++){
            ips[i] = Integer.valueOf(split[i]);
        }
        ip = (ips[0] << 24) + (ips[1]<<16) + (ips[2]<<8) + ips[3];

        return ip;
    }
}

/*
 * Maps IP protocol numbers to compact indices and back, 1 for TCP (6), 2 for UDP (17) and 3 for
 * anything else, plus display names.
 */
package app.context;

public final class ProtocolCodes {
    // IPPROTO_TCP = 0x00000006,
    //    * IPPROTO_UDP = 0x00000011,

    public static int toProtocolIndex(int protocol){
        int protocolIndex = 3;
        if(protocol == 0x00000006)
            protocolIndex = 1;
        else if(protocol == 0x00000011)
            protocolIndex = 2;

        return protocolIndex;
    }

    /**
     * Other protocols do not round-trip: 47 becomes index 3 and comes back as 255. Indices outside
     * 1 to 3 throw a NullPointerException via throw null.
     */
    public static int fromProtocolIndex(int protocolIndex){
        int protocol = 0x000000FF;
        switch (protocolIndex){
            case 1:
                protocol = 0x00000006;
                break;
            case 2:
                protocol = 0x00000011;
                break;
            case 3:
                protocol = 0x000000FF;
                break;
            default:
                throw null;
        }
        return protocol;
    }

    /**
     * Unknown indices yield the string "null", not a null reference.
     */
    public static String protocolName(int protocolIndex){
        String protocolName = "null";
        switch (protocolIndex){
            case 1:
                protocolName = "TCP";
                break;
            case 2:
                protocolName = "UDP";
                break;
            case 3:
                protocolName = "Other";
                break;
        }
        return protocolName;
    }
}

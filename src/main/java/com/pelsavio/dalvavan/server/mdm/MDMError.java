/*
 * Error type for MDM operations: each constant is one shared instance carrying a code from 9000 to
 * 9005 and the common DOMAIN string.
 */
package com.pelsavio.dalvavan.server.mdm;

public class MDMError extends com.pelsavio.dalvavan.server.foundation.Error {

    private static final long serialVersionUID = 1;

    public static String DOMAIN = "MDMErrorErrorDomain";
    public static MDMError ENOTNOW = new MDMError(9000);
    public static MDMError EASYNC = new MDMError(9001);
    public static MDMError EPASNOTQUALITY = new MDMError(9002);
    public static MDMError ELCNOTSUPPORT = new MDMError(9003);
    public static MDMError ELCUNAVAILABLE = new MDMError(9004);
    public static MDMError EPASNOTSUPPORT = new MDMError(9005);

    /**
     * Passes the code and DOMAIN to the superclass, so every instance shares one domain.
     */
    public MDMError(int Code) {
        super(Code, DOMAIN);
    }
}

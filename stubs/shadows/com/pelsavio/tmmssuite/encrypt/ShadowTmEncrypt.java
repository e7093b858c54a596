// Robolectric shadow for TmEncrypt: libtmEncrypt can't load on Linux; it decodes no hidden string and always refuses (null, as the library answers a string it can't decrypt).
package com.pelsavio.tmmssuite.encrypt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TmEncrypt.class)
public class ShadowTmEncrypt {

    @Implementation
    public static String decryptStr(String encoded) {
        return null;
    }
}

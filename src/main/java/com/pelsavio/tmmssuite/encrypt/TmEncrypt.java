/*
 * Exposes two native string routines from the tmEncrypt library, which loads once at class
 * initialization; a failed load is only logged, and later native calls then throw.
 */
package com.pelsavio.tmmssuite.encrypt;

import android.util.Log;

public class TmEncrypt {

    static {
    	try {
    		System.loadLibrary("tmEncrypt");
    		Log.d("TmEncrypt", "load tmEncrypt library success");
    	}catch (java.lang.UnsatisfiedLinkError e) {
    		Log.e("TmEncrypt", "load tmEncrypt library failed");
    	}
    }

	public static native String encryptStr(String decoded,int type);

	public static native String decryptStr(String encoded);
}

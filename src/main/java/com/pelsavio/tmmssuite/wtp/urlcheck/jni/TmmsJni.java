package com.pelsavio.tmmssuite.wtp.urlcheck.jni;

/**
 * JNI bridge to libtmwtp (loaded by UrlRatingChecker): splits URLs, builds the rating query and
 * parses the rating server's answer. Results come back in the static fields.
 */
public class TmmsJni {
    public static String host;
    public static String path;

    public static int type;
    public static int score;
    public static int risk;
    public static int wildcardLevel;
    public static long timeToLive;

    public static native int init(int mode);

    /**
     * Splits url into host (with port) and path; 0 on success.
     */
    public static native int getURLInfo(String url);

    public static native String getRequestURL(String host, String path, String port, String server, boolean secure);

    /**
     * Parses the server's JSON answer into type, score, risk, wildcardLevel and timeToLive; 0 on
     * success.
     */
    public static native int parseResponse(String json);
}

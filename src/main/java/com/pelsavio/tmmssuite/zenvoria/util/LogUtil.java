package com.pelsavio.tmmssuite.zenvoria.util;

import com.pelsavio.android.base.util.Log;

/**
 * Log wrapper of the log-collection classes: every line goes out at debug level.
 */
public class LogUtil {
    public static void log(String tag, String msg) {
        Log.debug(tag, msg);
    }
}

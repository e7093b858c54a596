/*
 * String-to-string result map with JSON output. Getters return "" or 0 when a key is absent, and
 * keyErrorNo is parsed with Integer.parseInt, so a non-numeric value throws NumberFormatException.
 * getResult returns the live map, and setResult replaces it with the caller's own map.
 */
package com.pelsavio.mars.marssdk.scan;

import java.util.HashMap;

import org.json.JSONObject;

public class PTaskResult {
    private HashMap<String, String> result = new HashMap<String, String>();

    public String getErrmsg() {
        String msg="";
        if(result.containsKey("keyErrorMsg"))
            msg = result.get("keyErrorMsg");
        return msg;
    }

    public int getErrno() {
        int errno=0;
        if(result.containsKey("keyErrorNo")) {
            String number = result.get("keyErrorNo");
            errno = Integer.parseInt(number);
        }
        return errno;
    }

    public String getKey(String key) {
        String val="";
        if(result.containsKey(key)){
            val = result.get(key);
        }
        return val;
    }

    public HashMap<String, String> getResult() {
        return this.result;
    }

    public void setKey(String key, String value) {
        this.result.put(key, value);
    }

    public void setResult(HashMap<String, String> result) {
        this.result = result;
    }

    public String toJson() {
        JSONObject obj = new JSONObject(this.result);
        return obj.toString();
    }
}

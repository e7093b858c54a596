/*
 * Carries the outcome of an update run as one of the UPDATE_ codes, plus optional network error
 * text and pattern details. Any network error message that contains "no space left", ignoring
 * case, turns the code into UPDATE_NOMORE_SPACE.
 */
package com.pelsavio.mars.marssdk.update;

public class UpdateResult {
    public static final int UPDATE_FATALERROR = 0;
    public static final int UPDATE_SUCCESS = 1;
    public static final int UPDATE_WRONG_MD5 = 2;
    public static final int UPDATE_UPDATING = 3;
    public static final int UPDATE_ALREADY_LATEST = 4;
    public static final int UPDATE_NETWORK_ERROR = 5;
    public static final int UPDATE_NOMORE_SPACE = 6;
    public static final int UPDATE_LOAD_PATTERN_ERROR = 7;
    public static final int UPDATE_CONVERT_PATTERN_ERROR = 8;
    public static final int UPDATE_NOPATTERNFOUND = 9;
    public static final int UPDATE_ENGINESTOPPED = 10;
    public static final int UPDATE_CANCELLED = 100;
    public static final int UPDATE_SIGNALSTOPPED = 20;

    /**
     * Starts as UPDATE_SUCCESS, so a result that is never set reports success.
     */
    private int resultCode = UPDATE_SUCCESS;

    private String networkErrorMsg = null;

    private String patternInfo = null;
    public UpdateResult()
    {

    }

    public String getNetworkErrorMsg() {
        return networkErrorMsg;
    }

    /**
     * Never returns null: a fixed placeholder string is returned when no pattern info was stored.
     */
    public String getPatternInfo(){
        if(patternInfo == null)
            return  "patern info not available";

        return patternInfo;
    }

    /**
     * Repeats the no-space check because setResultCode may have replaced the code after the
     * message was set; for example, setNetworkErrorMsg("No space left on device") followed by
     * setResultCode(UPDATE_NETWORK_ERROR) still reads back 6 here.
     */
    public int getResultCode() {
        if (networkErrorMsg != null)
        {
            if (networkErrorMsg.toLowerCase().contains("no space left"))
                resultCode = UPDATE_NOMORE_SPACE;
        }
        return resultCode;
    }

    public void setNetworkErrorMsg(String networkErrorMsg) {
        this.networkErrorMsg = networkErrorMsg;
        if (networkErrorMsg != null) {
            if (networkErrorMsg.toLowerCase().contains("no space left"))
                resultCode = UPDATE_NOMORE_SPACE;
        }
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

}

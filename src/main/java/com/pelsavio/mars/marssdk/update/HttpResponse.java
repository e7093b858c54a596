/*
 * Mutable holder for the outcome of one HTTP request: status code, a body kept either as bytes or
 * as a file path, an error code and message, and a time value, each filled through its setter and
 * read back through its getter.
 */
package com.pelsavio.mars.marssdk.update;

public class HttpResponse {
    /**
     * Values for errorCode; that field starts at 0, the same value as NO_ERROR, until setErrorCode
     * changes it.
     */
    protected static int NO_ERROR = 0;
    protected static int ERROR_TIMEOUT = 1;
    protected static int ERROT_OTHERS = 2;
    protected int responseCode = 0;
    protected byte[] content = null;
    protected String contentFile = null;
    protected String errorMsg = null;
    protected long time = 0;
    protected int errorCode = 0;
    protected int retryCode = 0;

    public HttpResponse(){
    }

    public byte[] getContent() {
        return content;
    }

    public String getContentFile() {
        return contentFile;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public long getTime() {
        return time;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public void setContentFile(String contentFile) {
        this.contentFile = contentFile;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setTime(long time) {
        this.time = time;
    }
}

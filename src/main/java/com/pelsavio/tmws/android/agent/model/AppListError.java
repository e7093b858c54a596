package com.pelsavio.tmws.android.agent.model;

/**
 * Error body of the agent configuration/app-list calls; error_code is reported to the ZTNP
 * callback as a state.
 */
public class AppListError {
    public int error_code;
    public String message;

    public int getError_code() {
        return error_code;
    }

    public String getMessage() {
        return message;
    }
}

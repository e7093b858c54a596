/*
 * Callback contract for tunnel lifecycle events, plus the integer codes reported through it: 101
 * to 103 for a config file that is missing, invalid or unreadable, and 301 when registration
 * fails.
 */
package com.pelsavio.ztnpClient;

import java.util.List;

public interface ZtnpServiceCallback {
    public static final int ERROR_CODE_INIT_CONFIG_NOT_FOUND = 101;
    public static final int ERROR_CODE_INIT_CONFIG_NOT_VALID = 102;
    public static final int ERROR_CODE_INIT_CONFIG_READ_FAIL = 103;

    /**
     * 302, 201 and 202 are declared here, but ZtnpConnManageService never sends them.
     */
    public static final int ERROR_CODE_GET_TOKEN_FAIL = 301;
    public static final int ERROR_CODE_GET_CONFIG_FAIL = 302;

    public static final int ERROR_CODE_LOGIN_FAIL = 201;
    public static final int ERROR_CODE_RELAY_FAIL = 202;

    void onStartSuccess(String group);
    void onStartFail(int ErrorCode);
    void onStop();
    void onForceLogout(int ErrorCode);
    void onNotify(String Msg);
    void onIpListUpdate(List<String> iplist);
    void onDomainListUpdate(List<String> Domains);
    void onTunIpUpdate(String tunip);
    void onTokenExpire();
    void onTokenUpdate(String token);
}

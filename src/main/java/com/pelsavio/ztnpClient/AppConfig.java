/*
 * Holds a fixed set of application settings: team and app identifiers and keys, a concurrency
 * limit, a DNS URL and a log switch. The caller sets the public fields of AppConfigBuilder and
 * passes the builder to the constructor, which copies each value once into a final field. Later
 * changes to the builder therefore do not reach an existing config.
 */
package com.pelsavio.ztnpClient;

import java.io.Serializable;

public final class AppConfig implements Serializable {
    public final String teamId;
    public final String teamKey;
    public final String appId;
    public final String appKey;
    public final int maxConcurrent;
    public final String dnsUrl;
    public final String logSwitch;
    public final String getLogSwitch() {
        return logSwitch;
    }

    /**
     * Copies seven builder fields with no checks. Any field the caller left unset arrives as null,
     * or as 0 for maxConcurrent.
     */
    public AppConfig(AppConfigBuilder builder) {
        teamId = AppConfigBuilder.getTeamId(builder);
        teamKey = AppConfigBuilder.getTeamKey(builder);
        appId = AppConfigBuilder.getAppId(builder);
        appKey = AppConfigBuilder.getAppKey(builder);
        maxConcurrent = AppConfigBuilder.getMaxConcurrent(builder);
        dnsUrl = AppConfigBuilder.getDnsUrl(builder);
        logSwitch = AppConfigBuilder.getLogSwitch(builder);
    }

    /**
     * Mutable holder whose public fields are assigned directly. Its static getters return those
     * fields unchanged, with no validation or defaults.
     */
    public static final class AppConfigBuilder {
        public String teamId;
        // not copied into the config
        public String localIp;
        public String teamKey;
        public String appId;
        public String appKey;
        public int maxConcurrent;
        public String dnsUrl;
        public String logSwitch;
        public static String getTeamId(AppConfigBuilder builder) {
            return builder.teamId;
        }
        public static int getMaxConcurrent(AppConfigBuilder builder) {
            return builder.maxConcurrent;
        }
        public static String getDnsUrl(AppConfigBuilder builder) {
            return builder.dnsUrl;
        }
        public static String getLogSwitch(AppConfigBuilder builder) {
            return builder.logSwitch;
        }
        public static String getTeamKey(AppConfigBuilder builder) {
            return builder.teamKey;
        }
        public static String getAppId(AppConfigBuilder builder) {
            return builder.appId;
        }
        public static String getAppKey(AppConfigBuilder builder) {
            return builder.appKey;
        }
    }
}

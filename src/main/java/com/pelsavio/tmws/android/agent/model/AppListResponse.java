/*
 * App list reply with a version, a schema version and a list of app entries.
 */
package com.pelsavio.tmws.android.agent.model;

import java.util.List;

public class AppListResponse {

    public String version;
    public String schemaVersion;
    public List<app> apps;

    /**
     * Each entry names one app and its connector group, and keeps its domains, IPs and TCP and UDP
     * ports as lists of strings.
     */
    public static class app {
        public String id;
        public String name;
        public String description;
        public String connectorGroupId;
        public List<String> domain;
        public List<String> ip;
        public List<String> tcpPort;
        public List<String> udpPort;
    }

}

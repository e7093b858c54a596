/*
 * Describes the device for a device-info request. The constructor takes the user, device id and
 * agent version, and fills the rest from Android's Build class and fixed values. The nested
 * device_info and status classes have private constructors, so they can only be made here. Every
 * request therefore carries a full device_info with both status objects and their empty lists.
 * ScanDao.prepare is called once during construction, after the device fields are set.
 */
package com.pelsavio.tmws.android.agent.model;

import android.os.Build;

import androidx.annotation.Keep;

import java.util.Collections;
import java.util.List;

import context.ScanDao;

public class DeviceInfoRequest {
    private String user_id;
    private String device_id;
    private String device_name;
    private device_info device_info;
    private String agent_version;
    private String platform_version;
    private String internal_ip;

    /**
     * agentId is stored as device_id. Apart from device_name and platform_version, which come from
     * Build, every device_info value is a constant, so those are the only values that differ
     * between phones.
     */
    public DeviceInfoRequest(String userId, String agentId, String agentVersion) {
        this.user_id = userId;
        this.device_id = agentId;

        // Build.MODEL is the model name the device reports to Android.
        this.device_name = Build.MODEL;
        this.device_info = new device_info();

        this.device_info.platform = "android";
        this.device_info.os_major_version = "10";
        this.device_info.os_minor_version = "0";
        this.device_info.os_build_number = "1234";
        this.device_info.revision_number = "";
        this.device_info.is_firewall_enable = false;

        // Both status objects get Collections.emptyList, which is immutable. Adding to those lists
        // throws UnsupportedOperationException, so assign a new list instead.
        device_info.antivirus_status = new status();
        device_info.antivirus_status.install = Collections.emptyList();
        device_info.antivirus_status.active = Collections.emptyList();

        device_info.edr_status = new status();
        device_info.edr_status.install = Collections.emptyList();
        device_info.edr_status.active = Collections.emptyList();

        this.device_info.is_screenlock_enable = false;
        this.device_info.is_storage_encryption_enable = false;
        this.device_info.joined_domain = "";

        ScanDao.prepare();

        // Build.VERSION.RELEASE is the user-visible Android version, giving e.g. "android 13".
        this.platform_version = "android " + Build.VERSION.RELEASE;
        this.internal_ip = "192.168.50.217";
        this.agent_version = agentVersion;
    }

    @Keep
    public static class device_info {
        public String platform;
        public String os_major_version;
        public String os_minor_version;
        public String os_build_number;
        public String revision_number;
        public Boolean is_firewall_enable;
        public status antivirus_status;
        public status edr_status;
        public Boolean is_screenlock_enable;
        public Boolean is_storage_encryption_enable;
        public String joined_domain;

        private device_info() {}
    }

    @Keep
    public static class status {
        /**
         * The constructor above leaves both lists empty.
         */
        public List<Integer> install;
        public List<Integer> active;

        private status() {}
    }
}

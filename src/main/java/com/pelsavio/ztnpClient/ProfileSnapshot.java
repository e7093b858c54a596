/*
 * Holds a fixed, serializable set of connection details for one profile: identifiers, an access
 * token and key, and gateway TLS-related values. The caller sets the public fields of
 * ProfileSnapshotBuilder and passes the builder to the constructor, which copies them once into
 * final fields. Later changes to the builder therefore do not affect an existing snapshot.
 */
package com.pelsavio.ztnpClient;

import java.io.Serializable;

public final class ProfileSnapshot implements Serializable {
    public final String profileId;

    public final String gatewayId;

    public final String accessToken;

    public final String accessKey;

    public final String gatewayFqdn;

    public final String sniByForwarder;

    public final String tlsFingerprint;

    public final String deviceId;

    public final String realmId;

    /**
     * Copies nine builder fields with no checks, so any field the caller left unset stays null
     * here.
     */
    public ProfileSnapshot(ProfileSnapshotBuilder builder) {
        profileId = ProfileSnapshotBuilder.getProfileId(builder);
        gatewayId = ProfileSnapshotBuilder.getGatewayId(builder);
        accessToken = ProfileSnapshotBuilder.getAccessToken(builder);
        accessKey = ProfileSnapshotBuilder.getAccessKey(builder);
        gatewayFqdn = ProfileSnapshotBuilder.getGatewayFqdn(builder);
        sniByForwarder = ProfileSnapshotBuilder.getSniByForwarder(builder);
        tlsFingerprint = ProfileSnapshotBuilder.getTlsFingerprint(builder);
        deviceId = ProfileSnapshotBuilder.getDeviceId(builder);
        realmId = ProfileSnapshotBuilder.getRealmId(builder);
    }

    /**
     * Getters exist only for the realm, gateway, profile and device identifiers. The other values
     * are read through their public final fields.
     */
    public final String getRealmId() {
        return realmId;
    }

    public final String getGatewayId() {
        return gatewayId;
    }

    public final String getProfileId() {
        return profileId;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns an empty string, so printing or concatenating a snapshot never shows any of its
     * fields, including accessToken and accessKey.
     */
    @Override
    public final String toString() {
        return "";
    }

    /**
     * Mutable holder whose public fields are assigned directly. Its static getters return those
     * fields unchanged, with no validation or defaults.
     */
    public static final class ProfileSnapshotBuilder {
        public String profileId;
        public String gatewayId;
        public String accessToken;
        public String accessKey;
        public String gatewayFqdn;
        public String sniByForwarder;
        public String tlsFingerprint;
        // not copied into the snapshot
        public String extra;
        public String deviceId;
        public String realmId;

        public static String getProfileId(ProfileSnapshotBuilder builder) {
            return builder.profileId;
        }

        public static String getGatewayId(ProfileSnapshotBuilder builder) {
            return builder.gatewayId;
        }

        public static String getDeviceId(ProfileSnapshotBuilder builder) {
            return builder.deviceId;
        }

        public static String getRealmId(ProfileSnapshotBuilder builder) {
            return builder.realmId;
        }

        public static String getAccessToken(ProfileSnapshotBuilder builder) {
            return builder.accessToken;
        }

        public static String getAccessKey(ProfileSnapshotBuilder builder) {
            return builder.accessKey;
        }

        public static String getGatewayFqdn(ProfileSnapshotBuilder builder) {
            return builder.gatewayFqdn;
        }

        public static String getSniByForwarder(ProfileSnapshotBuilder builder) {
            return builder.sniByForwarder;
        }

        public static String getTlsFingerprint(ProfileSnapshotBuilder builder) {
            return builder.tlsFingerprint;
        }
    }
}

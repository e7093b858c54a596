package com.pelsavio.unified.event;

/**
 * Carries only an event type; subclasses or listeners attach any payload. The type field is public
 * and mutable, so getType returns whatever was last assigned.
 */
public class BaseEvent {
    public enum EventType {
        // event, pattern update complete, include(updated or not)
        ACTION_APP_PATTERN_UPDATE_COMPLETED,
        /**
         * The SUCCEEDED, NO_NEEDED, NET_ERROR and FAILED values split a pattern update outcome,
         * while COMPLETED is fired for any finished update.
         */
        ACTION_APP_PATTERN_UPDATE_SUCCEEDED,
        ACTION_APP_PATTERN_UPDATE_NO_NEEDED,
        ACTION_APP_PATTERN_UPDATE_NET_ERROR,
        ACTION_APP_PATTERN_UPDATE_FAILED,
        // event, fire when App Scan is started
        ACTION_APP_SCAN_STARTED,
        // event, fire when a App is scanned by App Scan
        ACTION_APP_SCANNED,
        // event, fire when the App Scan is finished
        ACTION_APP_SCAN_COMPLETED,
        // event ACTION_APP_INSTALLED fire when an new App is installed
        ACTION_APP_INSTALLED,
        // event ACTION_APP_REMOVED fire when a App is removed from the device
        ACTION_APP_REMOVED,
        // event ACTION_APP_TRUSTED fire when a App added to trusted list
        ACTION_APP_TRUSTED,
        /**
         * Counterpart of ACTION_APP_TRUSTED, for an app taken off the trusted list.
         */
        ACTION_APP_UNTRUSTED,
        ACTION_RELOAD_SCAN_RESULT,
        // event, protection level changed
        ACTION_PROTECTION_LEVEL_CHANGED,

        /**
         * The three upload values track one upload from start to success or failure.
         */
        ACTION_APP_UPLOADING,
        ACTION_APP_UPLOAD_SUCCESS,
        ACTION_APP_UPLOAD_FAILED,

        // event, WiFi is checked by WTP
        ACTION_WIFI_CHECKED,

        // event, WiFi connected event
        ACTION_WIFI_CONNECTED,
        ACTION_WIFI_CLOSED,
        // event, network changed event
        ACTION_NETWORK_CHANGED,

        /**
         * The A11Y, CREDIT, REGION and QRCODE values are independent status events with no
         * ordering among them.
         */
        ACTION_A11Y_STATUS,

        ACTION_CREDIT_STATUS,
        ACTION_REGION_UPDATED,
        ACTION_QRCODE_DETECTED,

        /**
         * One value per policy area, so a listener can react only to the policy area it owns.
         */
        ACTION_POLICY_CHANGED_RT_SCAN,
        ACTION_POLICY_CHANGED_WTP,
        ACTION_POLICY_CHANGED_PWD,
        ACTION_POLICY_CHANGED_LDP,
        ACTION_POLICY_CHANGED_UI,
        ACTION_POLICY_CHANGED_DPM,

        ACTION_LOG_UPLOADED;

        /**
         * Lists the constants by hand in declaration order; a new constant must be added here too,
         * or callers iterating this array will miss it, unlike values() which stays complete.
         */
        public static EventType[] allValues() {
            return new EventType[]{
                    ACTION_APP_PATTERN_UPDATE_COMPLETED,
                    ACTION_APP_PATTERN_UPDATE_SUCCEEDED,
                    ACTION_APP_PATTERN_UPDATE_NO_NEEDED,
                    ACTION_APP_PATTERN_UPDATE_NET_ERROR,
                    ACTION_APP_PATTERN_UPDATE_FAILED,
                    ACTION_APP_SCAN_STARTED,
                    ACTION_APP_SCANNED,
                    ACTION_APP_SCAN_COMPLETED,
                    ACTION_APP_INSTALLED,
                    ACTION_APP_REMOVED,
                    ACTION_APP_TRUSTED,
                    ACTION_APP_UNTRUSTED,
                    ACTION_RELOAD_SCAN_RESULT,
                    ACTION_PROTECTION_LEVEL_CHANGED,
                    ACTION_APP_UPLOADING,
                    ACTION_APP_UPLOAD_SUCCESS,
                    ACTION_APP_UPLOAD_FAILED,
                    ACTION_WIFI_CHECKED,
                    ACTION_WIFI_CONNECTED,
                    ACTION_WIFI_CLOSED,
                    ACTION_NETWORK_CHANGED,
                    ACTION_A11Y_STATUS,
                    ACTION_CREDIT_STATUS,
                    ACTION_REGION_UPDATED,
                    ACTION_QRCODE_DETECTED,
                    ACTION_POLICY_CHANGED_RT_SCAN,
                    ACTION_POLICY_CHANGED_WTP,
                    ACTION_POLICY_CHANGED_PWD,
                    ACTION_POLICY_CHANGED_LDP,
                    ACTION_POLICY_CHANGED_UI,
                    ACTION_POLICY_CHANGED_DPM,
                    ACTION_LOG_UPLOADED
            };
        }
    }

    /**
     * Public and not final, so any holder can change the type after construction.
     */
    public EventType type;

    public BaseEvent(EventType type) {
        this.type = type;
    }

    public EventType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Formats as "[ event: ACTION_APP_SCANNED]", using the enum name.
        return "[ event: " + type + "]";
    }
}

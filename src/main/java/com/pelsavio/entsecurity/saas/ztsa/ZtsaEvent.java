/*
 * A message posted on EventBus that carries one EventType, covering configuration updates and the
 * ZTNP and SWG lifecycle: starting, connected, stopping, stopped and error, plus the ZTNP resource
 * update.
 */
package com.pelsavio.entsecurity.saas.ztsa;

import androidx.annotation.NonNull;

public class ZtsaEvent {
    public enum EventType {
        ZTSA_CONFIG_UPDATE,
        ZTNP_STARTING,
        ZTNP_CONNECTED,
        ZTNP_STOPPING,
        ZTNP_STOPPED,
        ZTNP_ERROR,
        ZTNP_RESOURCES_UPDATED,
        SWG_STARTING,
        SWG_CONNECTED,
        SWG_STOPPING,
        SWG_STOPPED,
        SWG_ERROR;
        /**
         * Returns a new array on each call, in declaration order.
         */
        public static EventType[] allValues() {
            return new EventType[] { ZTSA_CONFIG_UPDATE, ZTNP_STARTING, ZTNP_CONNECTED, ZTNP_STOPPING, ZTNP_STOPPED, ZTNP_ERROR, ZTNP_RESOURCES_UPDATED, SWG_STARTING, SWG_CONNECTED, SWG_STOPPING, SWG_STOPPED, SWG_ERROR};
        }
    }

    public EventType eventType;

    public ZtsaEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return this.eventType;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints as the type in brackets, for example "[SWG_ERROR]".
        return "[" + eventType  +"]";
    }
}

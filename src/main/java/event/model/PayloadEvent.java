/*
 * Event of any caller-chosen type that carries one string payload, which toString prints.
 */
package event.model;

import com.pelsavio.unified.event.BaseEvent;

public class PayloadEvent extends BaseEvent {
    public String payload;
    public PayloadEvent(String payload, EventType eventType) {
        super(eventType);
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "[ event: " + type + ", " + payload + "]";
    }
}

/*
 * Event of type ACTION_QRCODE_DETECTED that carries the string given as data, which toString
 * prints.
 */
package event.model;

import androidx.annotation.NonNull;

import com.pelsavio.unified.event.BaseEvent;

public class QrCodeEvent extends BaseEvent {
    public String data;
    public QrCodeEvent(String data) {
        super(EventType.ACTION_QRCODE_DETECTED);
        this.data = data;
    }

    public String getData() {
        return data;
    }

    @NonNull
    @Override
    public String toString() {
        return "[event: " + type + ", data: " + data + "]";
    }
}

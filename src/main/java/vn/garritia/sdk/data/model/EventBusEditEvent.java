/*
 * Event object carrying one Boolean telling subscribers whether an update is required.
 */
package vn.garritia.sdk.data.model;

public class EventBusEditEvent {
    public final Boolean requiredUpdate;

    public EventBusEditEvent(Boolean requiredUpdate) {
        this.requiredUpdate = requiredUpdate;
    }
}

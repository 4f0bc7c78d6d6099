/*
 * Event object carrying one Boolean that asks subscribers to force a profile update.
 */
package vn.garritia.sdk.data.model;

public class EventBusProfileEvent {
    public final Boolean forceUpdateProfile;

    public EventBusProfileEvent(Boolean forceUpdateProfile) {
        this.forceUpdateProfile = forceUpdateProfile;
    }
}

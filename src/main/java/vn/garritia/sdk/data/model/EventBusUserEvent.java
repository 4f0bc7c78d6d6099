/*
 * Event object carrying one Boolean telling subscribers whether user info must be fetched again.
 */
package vn.garritia.sdk.data.model;

public class EventBusUserEvent {
    public final Boolean needGetUserInfo;

    public EventBusUserEvent(Boolean needGetUserInfo) {
        this.needGetUserInfo = needGetUserInfo;
    }
}

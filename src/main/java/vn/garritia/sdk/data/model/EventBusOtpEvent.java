/*
 * Event object carrying one Boolean that reports whether sending an OTP succeeded.
 */
package vn.garritia.sdk.data.model;

public class EventBusOtpEvent {
    public final Boolean sendOtpSuccess;

    public EventBusOtpEvent(Boolean sendOtpSuccess) {
        this.sendOtpSuccess = sendOtpSuccess;
    }
}

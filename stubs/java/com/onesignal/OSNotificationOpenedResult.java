package com.onesignal;

/**
 * Stand-in for OneSignal 4's com.onesignal.OSNotificationOpenedResult (not served): the push the user
 * opened and how.
 */
public class OSNotificationOpenedResult {

    private final OSNotification notification;
    private final OSNotificationAction action;

    public OSNotificationOpenedResult(OSNotification notification, OSNotificationAction action) {
        this.notification = notification;
        this.action = action;
    }

    public OSNotification getNotification() {
        return notification;
    }

    public OSNotificationAction getAction() {
        return action;
    }
}

package com.onesignal;

/**
 * Stand-in for OneSignal 4's com.onesignal.OSNotification (not served): a received push with its id,
 * title and body. The SDK calls none of its members; it hands it on and turns it into JSON.
 */
public class OSNotification {

    private final String notificationId;
    private final String title;
    private final String body;

    /**
     * Built freely here; OneSignal builds notifications itself from received pushes.
     */
    public OSNotification(String notificationId, String title, String body) {
        this.notificationId = notificationId;
        this.title = title;
        this.body = body;
    }

    @Override
    public String toString() {
        return "OSNotification{" + notificationId + ", " + title + ", " + body + "}";
    }
}

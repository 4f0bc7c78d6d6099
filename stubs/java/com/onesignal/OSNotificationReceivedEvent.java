package com.onesignal;

/**
 * Stand-in for OneSignal 4's com.onesignal.OSNotificationReceivedEvent (not served): a push arriving
 * while the app is in the foreground. complete(notification) keeps and prints the notification to
 * show (null: none is shown).
 */
public class OSNotificationReceivedEvent {

    private final OSNotification notification;
    private boolean completed;
    private OSNotification shown;

    public OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    /**
     * No time limit here; OneSignal shows the push itself if complete is not called in time.
     */
    public synchronized void complete(OSNotification notification) {
        completed = true;
        shown = notification;
        System.out.println("[OneSignal] complete " + (notification == null ? "(not shown)" : notification));
    }

    public synchronized boolean isCompleted() {
        return completed;
    }

    /** The notification complete was given, or null. */
    public synchronized OSNotification getShownNotification() {
        return shown;
    }
}

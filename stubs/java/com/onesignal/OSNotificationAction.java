package com.onesignal;

/**
 * Stand-in for OneSignal 4's com.onesignal.OSNotificationAction (not served): how a push was opened,
 * the id of the button tapped or null for the push itself. The SDK only turns it into JSON.
 */
public class OSNotificationAction {

    /**
     * Keeps no action type and has no getters, unlike OneSignal's.
     */
    private final String actionId;

    public OSNotificationAction(String actionId) {
        this.actionId = actionId;
    }

    @Override
    public String toString() {
        return "OSNotificationAction{" + actionId + "}";
    }
}

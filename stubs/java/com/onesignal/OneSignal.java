package com.onesignal;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for OneSignal 4's com.onesignal.OneSignal (not served), with the members the SDK calls.
 * It keeps what it is given (context, app id, log levels, language, external user id, handlers) for a
 * test or run to read, and prints it. Nothing is registered with a server: once it has both a
 * context and an app id the device gets a user id made here. A notification reaches the handlers
 * only when a test or run calls them.
 */
public class OneSignal {

    public enum LOG_LEVEL {
        NONE,
        VERBOSE
    }

    public interface OSNotificationWillShowInForegroundHandler {
        void notificationWillShowInForeground(OSNotificationReceivedEvent event);
    }

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    private static Context appContext;
    private static String appId;
    private static LOG_LEVEL logLevel;
    private static LOG_LEVEL visualLogLevel;
    private static String language;
    private static String externalUserId;
    private static String userId;
    private static OSNotificationWillShowInForegroundHandler foregroundHandler;
    private static OSNotificationOpenedHandler openedHandler;

    /**
     * Stored and printed only; every call here prints whatever the levels are, unlike OneSignal,
     * where these levels control what it logs.
     */
    public static synchronized void setLogLevel(LOG_LEVEL logLevel, LOG_LEVEL visualLogLevel) {
        OneSignal.logLevel = logLevel;
        OneSignal.visualLogLevel = visualLogLevel;
        print("setLogLevel " + logLevel + ", " + visualLogLevel);
    }

    public static synchronized void initWithContext(Context context) {
        appContext = context.getApplicationContext();
        print("initWithContext " + appContext);
        register();
    }

    public static synchronized void setAppId(String appId) {
        OneSignal.appId = appId;
        print("setAppId " + appId);
        register();
    }

    public static synchronized void setLanguage(String language) {
        OneSignal.language = language;
        print("setLanguage " + language);
    }

    public static synchronized void setExternalUserId(String externalUserId) {
        OneSignal.externalUserId = externalUserId;
        print("setExternalUserId " + externalUserId);
    }

    /** Null until initWithContext and setAppId have both been called. */
    public static synchronized OSDeviceState getDeviceState() {
        return userId == null ? null : new OSDeviceState(userId);
    }

    public static synchronized void setNotificationWillShowInForegroundHandler(
            OSNotificationWillShowInForegroundHandler handler) {
        foregroundHandler = handler;
        print("setNotificationWillShowInForegroundHandler " + handler);
    }

    public static synchronized void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
        print("setNotificationOpenedHandler " + handler);
    }

    public static synchronized Context getContext() {
        return appContext;
    }

    public static synchronized String getAppId() {
        return appId;
    }

    public static synchronized LOG_LEVEL getLogLevel() {
        return logLevel;
    }

    public static synchronized LOG_LEVEL getVisualLogLevel() {
        return visualLogLevel;
    }

    public static synchronized String getLanguage() {
        return language;
    }

    public static synchronized String getExternalUserId() {
        return externalUserId;
    }

    public static synchronized OSNotificationWillShowInForegroundHandler getNotificationWillShowInForegroundHandler() {
        return foregroundHandler;
    }

    public static synchronized OSNotificationOpenedHandler getNotificationOpenedHandler() {
        return openedHandler;
    }

    /**
     * Assigns the id at once, on whichever of initWithContext and setAppId comes second, and keeps
     * it for the process; OneSignal gets the id later from its server, so there getDeviceState may
     * still lack one right after setup.
     */
    private static void register() {
        if (appContext != null && appId != null && userId == null) {
            userId = UUID.randomUUID().toString();
            print("device user id " + userId);
        }
    }

    private static void print(String line) {
        System.out.println("[OneSignal] " + line);
    }
}

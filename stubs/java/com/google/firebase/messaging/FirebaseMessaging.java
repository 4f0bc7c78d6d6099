package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging (not
 * served): getToken() answers a completed Task (the real play-services-tasks) with a registration
 * token made here once per process; nothing is registered with a server.
 */
public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /**
     * New each process here; an FCM token lasts across app launches.
     */
    private final String token = "local-" + UUID.randomUUID();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        System.out.println("[FirebaseMessaging] token " + token);
        return Tasks.forResult(token);
    }
}

/*
 * Holds only UnitySendMessage here; Unity's UnityPlayer also carries currentActivity and is the
 * player's view.
 */
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Unity host's com.unity3d.player.UnityPlayer (the engine is not rebuilt):
 * UnitySendMessage records each message in getMessages() and prints it, where Unity would call
 * the method on the game object.
 */
public class UnityPlayer {

    /** One message sent to the game. */
    public static final class Message {
        public final String gameObject;
        public final String method;
        public final String message;

        Message(String gameObject, String method, String message) {
            this.gameObject = gameObject;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(" + message + ")";
        }
    }

    private static final List<Message> MESSAGES = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Message sent = new Message(gameObject, method, message);
        MESSAGES.add(sent);
        System.out.println("[UnitySendMessage] " + sent);
    }

    /** Every message sent so far, oldest first; clear it to start over. */
    public static List<Message> getMessages() {
        return MESSAGES;
    }
}

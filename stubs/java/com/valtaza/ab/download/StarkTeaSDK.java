/*
 * A single shared instance holds the last init arguments behind synchronized getters, while
 * collect appends to a copy-on-write list without taking the lock, so events can be read or
 * iterated while others are still being added.
 */
package com.valtaza.ab.download;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Stand-in for StarkTeaSDK, the analytics SDK TeaReporter reports through (not served). init keeps
 * what it is given; collect records each event with its JSON body in getEvents() and prints it.
 * Nothing is sent anywhere.
 */
public final class StarkTeaSDK {

    /** One collected event. */
    public static final class Event {
        public final String eventName;
        public final String json;

        Event(String eventName, String json) {
            this.eventName = eventName;
            this.json = json;
        }

        @Override
        public String toString() {
            return eventName + " " + json;
        }
    }

    private static final StarkTeaSDK INSTANCE = new StarkTeaSDK();

    private final List<Event> events = new CopyOnWriteArrayList<>();
    private int appId;
    private String channel;
    private String gameVersion;
    private String uid;
    private JSONObject deviceInfo;

    private StarkTeaSDK() {
    }

    public static StarkTeaSDK getInstance() {
        return INSTANCE;
    }

    public synchronized void init(int appId, String channel, String gameVersion, String uid,
                                  JSONObject deviceInfo) {
        this.appId = appId;
        this.channel = channel;
        this.gameVersion = gameVersion;
        this.uid = uid;
        this.deviceInfo = deviceInfo;
        System.out.println("[StarkTeaSDK] init appId=" + appId + " channel=" + channel
                + " gameVersion=" + gameVersion + " uid=" + uid + " deviceInfo=" + deviceInfo);
    }

    public void collect(String eventName, String json) {
        events.add(new Event(eventName, json));
        System.out.println("[StarkTeaSDK] collect " + eventName + " " + json);
    }

    /** Every event collected so far, oldest first; clear it to start over. */
    public List<Event> getEvents() {
        return events;
    }

    public synchronized int getAppId() {
        return appId;
    }

    public synchronized String getChannel() {
        return channel;
    }

    public synchronized String getGameVersion() {
        return gameVersion;
    }

    public synchronized String getUid() {
        return uid;
    }

    public synchronized JSONObject getDeviceInfo() {
        return deviceInfo;
    }
}

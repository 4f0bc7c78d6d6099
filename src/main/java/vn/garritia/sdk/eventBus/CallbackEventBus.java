/*
 * Posts string events to one shared LiveData that getEvents exposes; post uses setValue, so it
 * must run on the main thread.
 */
package vn.garritia.sdk.eventBus;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class CallbackEventBus {

    private static final MutableLiveData<String> eventLiveData = new MutableLiveData<>();

    public static void post(String event) {
        eventLiveData.setValue(event);
    }

    public static LiveData<String> getEvents() {
        return eventLiveData;
    }
}

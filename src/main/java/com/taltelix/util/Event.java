/*
 * Process-wide synchronous event bus: Runnables are registered under string keys, and trigger runs
 * each one for a key in registration order on the calling thread, so a listener registered twice
 * runs twice. init must come first, and the payload passed to trigger is kept in a static field
 * for listeners to read with getArgumentObject.
 */
package com.taltelix.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Event {

    private static Map<String, List<Runnable>> listenerMap;
    private static Object argumentObject;

    public static void init() {
        listenerMap = new HashMap<String, List<Runnable>>();
    }

    public static void addOnEventListener(String key, Runnable listener) {
        if (!(listenerMap.containsKey(key))) {
            listenerMap.put(key, new ArrayList<Runnable>());
        }
        listenerMap.get(key).add(listener);
    }

    public static void addOnEventListener(String[] keys, Runnable listener) {
        for (String key : keys) {
            addOnEventListener(key, listener);
        }
    }

    public static void trigger(String key) {
        trigger(key, null);
    }

    public static void trigger(String key, Object object) {
        L.d("Event.trigger:" + key);
        if (!(listenerMap.containsKey(key))) {
            return;
        }
        // Overwritten on every trigger, null included.
        argumentObject = object;
        for (Runnable item : listenerMap.get(key)) {
            item.run();
        }
    }

    public static Object getArgumentObject() {
        return argumentObject;
    }

}

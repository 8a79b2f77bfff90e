// Stand-in for the Flurry analytics SDK (not served by any registry): it sends nothing and keeps
// each logged event (name, a copy of its parameters, timed, ended) in memory so a run can read them.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    /** One logged event. */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;
        public final boolean timed;
        public boolean ended;

        Event(String name, Map<String, String> params, boolean timed) {
            this.name = name;
            this.params = params == null ? Collections.<String, String>emptyMap() : new HashMap<>(params);
            this.timed = timed;
        }
    }

    public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    public static String apiKey;

    private FlurryAgent() {
    }

    public static void logEvent(String name) {
        logEvent(name, null, false);
    }

    public static void logEvent(String name, Map<String, String> params) {
        logEvent(name, params, false);
    }

    public static void logEvent(String name, Map<String, String> params, boolean timed) {
        events.add(new Event(name, params, timed));
    }

    /** Ends the latest open timed event of that name. */
    public static void endTimedEvent(String name) {
        synchronized (events) {
            for (int i = events.size() - 1; i >= 0; i--) {
                Event e = events.get(i);
                if (e.timed && !e.ended && e.name.equals(name)) {
                    e.ended = true;
                    return;
                }
            }
        }
    }

    public static final class Builder {
        public void build(Context context, String key) {
            apiKey = key;
        }
    }
}

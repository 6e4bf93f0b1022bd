// Stand-in for Google Play services' analytics Tracker in tests, not the real library.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the hits it is sent instead of sending them. Each kept hit carries the screen name set at
 * the time under "&cd", as the real tracker adds it.
 */
public class Tracker {
    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&cd", screenName);
        hits.add(hit);
    }

    /** The hits sent so far, oldest first (for tests). */
    public List<Map<String, String>> getHits() {
        return hits;
    }
}

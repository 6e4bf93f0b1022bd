// Stand-in for Firebase's FirebaseMessaging in tests, not the real library.
package com.google.firebase.messaging;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance per process; it keeps the topics subscribed to instead of telling FCM.
 */
public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final List<String> topics = new ArrayList<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    /** The topics subscribed to so far, in order (for tests). */
    public synchronized List<String> getTopics() {
        return new ArrayList<>(topics);
    }
}

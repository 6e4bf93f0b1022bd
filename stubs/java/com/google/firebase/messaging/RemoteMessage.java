// Stand-in for Firebase's RemoteMessage in tests, not the real library.
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A data message as FCM would deliver it: a run builds one from its data map. It has no sender and
 * no notification payload, so getFrom() and getNotification() return null.
 */
public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return null;
    }

    public Notification getNotification() {
        return null;
    }

    public static class Notification {
        private Notification() {
        }

        public String getBody() {
            return null;
        }
    }
}

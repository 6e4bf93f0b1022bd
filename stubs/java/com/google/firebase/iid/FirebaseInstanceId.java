// Stand-in for Firebase's FirebaseInstanceId in tests, not the real library.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * One instance per process. Its token is made once, when first asked for, and kept.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = "stub-token-" + UUID.randomUUID();
        }
        return token;
    }
}

package com.zenlanex.chain.tac07414;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenlanex.chain.tac07414.api.RegistTokenAPI;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

/**
 * Runs when the FCM token is issued or rotated. It re-registers the token with the app server and
 * re-subscribes to the topics.
 */
public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "MyInstanceIDLS";
    private static final String[] TOPICS = {"global"};

    @Override
    public void onTokenRefresh() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + token);
        // Server registration is started before subscribing. A subscription failure only clears
        // "sent_token_to_server" and does not undo the registration.
        sendRegistrationToServer(token);
        // Subscribe to topic channels
        try {
            subscribeTopics(token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sent_token_to_server", false).apply();
        }
    }

    /**
     * Registers the new token with the app's server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        RegistTokenAPI api = new RegistTokenAPI(getApplicationContext(), token);
        api.load();
    }

    /**
     * Subscribe to any FCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token The new token.
     */
    private void subscribeTopics(String token) throws IOException {
        // Each topic in TOPICS is subscribed, currently only "global".
        for (String topic : TOPICS) {
            FirebaseMessaging pubSub = FirebaseMessaging.getInstance();
            pubSub.subscribeToTopic(topic);
        }
    }

}

// Stand-in for Firebase's FirebaseInstanceIdService in tests, not the real library.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service FCM would call when the token is issued or rotated. Here a run calls onTokenRefresh
 * itself.
 */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

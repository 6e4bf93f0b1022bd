package com.zenlanex.chain.tac07414.common;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * 端末設定で通知が許可されているか
 */
public class NotificationsUtils {

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}

package com.zenlanex.chain.tac07414.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * デバッグビルドの時だけログを出力する
 */
public class DeployUtil {

    public static void debugLog(Context context, String tag, String message) {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d(tag, message);
        }
    }
}

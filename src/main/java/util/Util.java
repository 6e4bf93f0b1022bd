/*
 * Runs a task on the main thread after a delay in milliseconds.
 */
package util;

import android.os.Handler;
import android.os.Looper;

/**
 * 共通処理
 */
public class Util {

    /**
     * 指定ミリ秒後にメインスレッドで実行する
     */
    public static void setTimeout(Runnable runnable, int delay) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
    }
}

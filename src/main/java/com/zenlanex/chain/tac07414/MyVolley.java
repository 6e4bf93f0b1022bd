/*
 * Each call builds a new Volley queue, already started, on the application context, so the queue
 * does not keep the calling Activity alive.
 */
package com.zenlanex.chain.tac07414;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Volleyのリクエストキュー
 */
public class MyVolley {

    /**
     * 開始済みのリクエストキューを返す
     */
    public static RequestQueue newRequestQueue(Context context) {
        return Volley.newRequestQueue(context.getApplicationContext());
    }
}

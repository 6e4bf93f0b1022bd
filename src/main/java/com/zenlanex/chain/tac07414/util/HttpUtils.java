/*
 * Thin static wrapper that routes every GET and POST through one shared AsyncHttpClient, which
 * calls the given handler back when the request ends.
 */
package com.zenlanex.chain.tac07414.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 非同期HTTP通信（共通のクライアント）
 */
public class HttpUtils {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, JsonHttpResponseHandler handler) {
        client.get(url, params, handler);
    }

    public static void post(String url, RequestParams params, JsonHttpResponseHandler handler) {
        client.post(url, params, handler);
    }

    /**
     * Changes the timeout for all later requests made through the shared client.
     */
    public static void setTimeout(int timeout) {
        client.setTimeout(timeout);
    }
}

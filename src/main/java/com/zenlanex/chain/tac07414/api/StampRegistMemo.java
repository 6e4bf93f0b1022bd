/*
 * Saves a memo for a shop with a Volley GET and reports the outcome to the page in WebViewActivity
 * through execJS. registMemo URL-encodes the memo as UTF-8, builds the URL from the shop id and
 * the stored UUID, and queues the request with no retries. Status "000" calls onRegistMemo(). Any
 * other status, a parse failure or a network error calls onRegistMemoError(), and each of these
 * except a parse failure also shows the generic Volley error toast.
 */
package com.zenlanex.chain.tac07414.api;

import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zenlanex.chain.tac07414.R;
import com.zenlanex.chain.tac07414.WebViewActivity;
import com.zenlanex.chain.tac07414.common.DeployUtil;
import com.zenlanex.chain.tac07414.common.SharedData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class StampRegistMemo {

    public WebViewActivity context = null;
    private RequestQueue rq = null;
    private String memo;
    private String sid;

    public StampRegistMemo(WebViewActivity context , RequestQueue rq, String sid, String memo) {
        this.context = context;
        this.sid = sid;
        this.memo = memo;
        // Volleyの生成
        if (null == rq) {
            // A null queue makes this instance create its own; otherwise the caller's shared queue
            // is used.
            this.rq = Volley.newRequestQueue(this.context);
        } else {
            // 共通の物を使用
            this.rq = rq;
        }
    }
    /**
     * メモ追加メソッド
     */
    public void registMemo() {

        String encodedMemo;
        try {
            encodedMemo = URLEncoder.encode(this.memo, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If UTF-8 is unavailable nothing is sent and no JavaScript callback is made.
            return;
        }

        //URL生成
       String urlFormat = "https://api.service.example/api/stamp/registmemo?key=YOUR_API_KEY&msid=%1$s&uid=%2$s&memo=%3$s";
        // Only the memo is encoded; the shop id and UUID go in as they are.
        String key_url = String.format(urlFormat,
                this.sid,
                SharedData.getUUID(this.context),
                encodedMemo);
        DeployUtil.debugLog(context, "API_URL_STAMP_REGIST_MEMO", key_url);
        //リクエスト送信
        JsonObjectRequest jsObjRequest = new JsonObjectRequest( key_url , null, this.responseListener, this.errorlistener);
        // Zero retries, so a single timeout goes straight to the error listener.
        jsObjRequest.setRetryPolicy( new DefaultRetryPolicy( DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ) );
        this.rq.add(jsObjRequest);
    }
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            try {
                //ステータスコード取得
                int len = "801".equals(response.getString("statusCode"))? Toast.LENGTH_LONG:0;
                //警告が出た場合表示
                if (len != 0){
                    // An "801" response without "message" throws JSONException here, which leads
                    // to the error callback with no toast.
                    if(!response.getString("message").equals("")) {
                        Toast.makeText(context, response.getString("message"), len).show();
                    }
                }
                //ステータスコード判定
                if ("000".equals(response.getString("statusCode"))){
                    //JSをコール
                    context.execJS( "onRegistMemo();" );
                }else{
                    //エラー判定
                    throw new Exception(response.getString("statusCode"));
                }

            } catch (JSONException ex) {
                // Parse failures call the page's error handler without showing a toast.
                context.execJS( "onRegistMemoError();" );
                ex.printStackTrace();
            } catch (Exception ex) {
                // Any status other than "000" arrives here through the exception thrown above; for
                // example "801" shows its warning toast, then this generic toast, then calls
                // onRegistMemoError().
                Toast.makeText(context, context.getString(R.string.msg_volley_error), Toast.LENGTH_SHORT).show();
                context.execJS( "onRegistMemoError();" );
            }
        }
    };

    private Response.ErrorListener errorlistener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            // Network and timeout failures show the same generic toast and error callback as a
            // rejected status.
            Toast.makeText( context, context.getString( R.string.msg_volley_error ), Toast.LENGTH_SHORT ).show( );
            context.execJS( "onRegistMemoError();" );
            error.printStackTrace();

        }
    };
}

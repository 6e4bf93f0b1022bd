/*
 * Shows a received push notification to the user and reports back to the push API that it was
 * read. If the intent's contents type is SNS, it cancels the notification and shows an alert whose
 * buttons report the read status and then either open the pushed link with an ACTION_VIEW intent
 * or just close. Otherwise it inflates a layout, fetches the push detail with Volley and fills in
 * the shop name, send date and a WebView from the JSON. The layout handlers OnClickClose and
 * OnClickConfirm end the flow, and confirm hands the push key on to WebViewActivity. The fields
 * are set in onCreate and read by the later callbacks, so requestQueue must exist before
 * pushStatusUpdate runs.
 */
package com.zenlanex.chain.tac07414;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zenlanex.chain.tac07414.common.DeployUtil;
import com.zenlanex.chain.tac07414.common.SharedData;
import com.zenlanex.chain.tac07414.common.StringUtil;
import com.zenlanex.chain.tac07414.item.ProgressDialogEx;

import org.json.JSONObject;

public class PushDialogActivity extends Activity {
    /**
     * Starts from the intent extra and is replaced by the detail response's "contents_type".
     * OnClickConfirm stores it as the event type.
     */
    private String contents_type = "";//コンテンツの種類
    /**
     * Sent as pk in the read report and forwarded to WebViewActivity.
     */
    private String pushKey = "";//プッシュキー
    /**
     * Created in onCreate and shared by the detail request and every pushStatusUpdate call.
     */
    private RequestQueue requestQueue = null;

    /**
     * Extra names that the code posting the notification must use; INTENT_KEY_PUSH_KEY is reused
     * when starting WebViewActivity.
     */
    public static final String INTENT_KEY_PUSH_CONTENTS_TYPE = "contents_type";
    public static final String INTENT_KEY_PUSH_KEY = "push_key";
    public static final String INTENT_KEY_PUSH_TITLE = "title";
    public static final String INTENT_KEY_PUSH_LINK = "link";
    public static final String INTENT_KEY_PUSH_ID = "push_id";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //volley-------------------------------------------------------------------------------
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        // getStringExtra returns null when an extra is missing, so both fields can be null despite
        // their "" initializers.
        this.contents_type = getIntent().getStringExtra(INTENT_KEY_PUSH_CONTENTS_TYPE);
        this.pushKey = getIntent().getStringExtra(INTENT_KEY_PUSH_KEY);

        //ソーシャルメディア向けコンテンツページに遷移するだけのメッセージ表示
        //VIEW------------------------------------------------------------------------------
        if (this.contents_type != "" && "SNS".equals(this.contents_type)) {
            NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The notification id comes from push_id, falling back to the R.string.app_name
            // resource id, so cancel removes the notification only if it was posted under that
            // same id.
            manager.cancel(getIntent().getIntExtra(INTENT_KEY_PUSH_ID, R.string.app_name));

            AlertDialog.Builder dialog = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.AlertDialogTheme));
            dialog.setTitle(R.string.app_name);
            dialog.setMessage(getIntent().getStringExtra(INTENT_KEY_PUSH_TITLE));
            dialog.setPositiveButton(getString(R.string.dialog_detail)
                    , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //詳細表示
                            pushStatusUpdate();
                            //ソーシャルメディア向けコンテンツページに遷移
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra(INTENT_KEY_PUSH_LINK)));
                            // The view intent is built from the link extra, and the read status is
                            // reported before leaving, so the report goes out even though this
                            // activity finishes at once.
                            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(i);
                            finish();
                        }
                    });

            dialog.setNegativeButton(getString(R.string.dialog_close_text)
                    , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            pushStatusUpdate();
                            finish();
                        }
                    });
            // No content view is set in this branch, so the dialog is all the user sees.
            dialog.show();
        } else {
            // The layout stays invisible behind the progress dialog until the detail response
            // arrives.
            setContentView(R.layout.activity_push_dialog);
            FrameLayout layMain=(FrameLayout)findViewById(R.id.layMain);
            layMain.setVisibility(View.INVISIBLE);

            //プログレスダイアログ表示
            final ProgressDialogEx loading = new ProgressDialogEx(this);
            loading.show();

            // uid is the stored UUID, ua is the URL-encoded stored user agent and pk is the push
            // key extra. act "receive" marks this fetch as a receipt, against "read" in
            // pushStatusUpdate.
            String push_status_url = String.format("https://push-api.example/api/push/detail?key=YOUR_API_KEY&uid=%1$s&ua=%2$s&pk=%3$s&act=%4$s", SharedData.getUUID(getApplicationContext()), StringUtil.url2encode(SharedData.getUA(getApplicationContext())), getIntent().getStringExtra(INTENT_KEY_PUSH_KEY), "receive");

            DeployUtil.debugLog(this, "API_URL_PUSH_DETAIL", push_status_url);
            final JsonObjectRequest jsonPushRequest = new JsonObjectRequest(push_status_url, null,
                    new Response.Listener<JSONObject>() {
                        @SuppressLint("SetJavaScriptEnabled")
                        @Override
                        public void onResponse(JSONObject response) {
                            if (loading.isShowing()) loading.dismiss();

                            FrameLayout layMain=(FrameLayout)findViewById(R.id.layMain);
                            layMain.setVisibility(View.VISIBLE);

                            try{
                                // Re-inflating replaces the views found above, including the
                                // layMain just shown, so the new layMain is made visible again
                                // below.
                                setContentView(R.layout.activity_push_dialog);

                                // The server's value overrides the intent's, and this is what
                                // OnClickConfirm later saves.
                                contents_type = response.getString("contents_type");

                                TextView txtShopName = (TextView)findViewById(R.id.txtShopName);
                                txtShopName.setText(response.getString("shop_name"));

                                TextView txtSendDate = (TextView) findViewById(R.id.txtSendDate);
                                txtSendDate.setText(response.getString("send_date"));

                                FrameLayout layMain1=(FrameLayout)findViewById(R.id.layMain);
                                layMain1.setVisibility(View.VISIBLE);

                                WebView webView = (WebView) findViewById(R.id.webView);

                                //mixed content
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    // setMixedContentMode exists only from Lollipop, so older
                                    // devices keep their default.
                                    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                                }

                                webView.setWebViewClient(new WebViewClient() {

                                    // SSLエラーが発生した場合は読み込みを中止する
                                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                                        handler.cancel();
                                    }
                                });

                                webView.getSettings().setJavaScriptEnabled(true); //JavaScript
                                webView.getSettings().setDomStorageEnabled(true); //ローカルストレージを許可する
                                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                                webView.getSettings().setSaveFormData(true);
                                // The page sees the same stored user agent that was sent as ua in
                                // the detail request.
                                webView.getSettings().setUserAgentString(SharedData.getUA(getApplicationContext()));
                                webView.loadUrl(StringUtil.null2string(response.getString("link")));
                            }catch ( final Exception e ){
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure only the progress dialog is removed; layMain remains
                            // invisible.
                            if (loading.isShowing()) loading.dismiss();
                        }
                    });
            // A retry count of 0 means a single attempt with Volley's default timeout.
            jsonPushRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Volley.newRequestQueue already started the queue, so adding the request is enough to
            // send it.
            requestQueue.add(jsonPushRequest);
        }
        //VIEW------------------------------------------------------------------------------
    }

    /**
     * These lifecycle overrides only call through to super.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Cancels the notification and clears the stored push key, then finishes without sending a
     * read report.
     */
    public void OnClickClose(View v) {//閉じる
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(getIntent().getIntExtra(INTENT_KEY_PUSH_ID, R.string.app_name));
        SharedData.setPushKey(getApplicationContext(),null);
        finish();
    }

    /**
     * Reports the read, saves contents_type as the event type, and opens WebViewActivity with the
     * push key. REORDER_TO_FRONT brings an existing instance of it forward instead of stacking a
     * new one.
     */
    public void OnClickConfirm(View v) {//確認
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(getIntent().getIntExtra(INTENT_KEY_PUSH_ID, R.string.app_name));

        pushStatusUpdate();
        //contents_typeをイベント種別としてshared_dataに保持
        SharedData.setEventType(this, this.contents_type);
        //activity遷移
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        intent.putExtra(INTENT_KEY_PUSH_KEY, this.pushKey);//プッシュキー
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    //プッシュ送信情報
    private void pushStatusUpdate() {
        // This WebView exists only to read the default WebView user agent, which is sent here
        // instead of SharedData.getUA.
        WebView wv = new WebView(getApplicationContext());

        String push_status_url = String.format("https://push-api.example/api/push?key=YOUR_API_KEY&uid=%1$s&ua=%2$s&pk=%3$s&act=%4$s", SharedData.getUUID(getApplicationContext()), StringUtil.url2encode(wv.getSettings().getUserAgentString()), this.pushKey, "read");
        DeployUtil.debugLog(this, "API_URL_PUSH", push_status_url);
        // The stored push key is cleared before the request is queued, whatever the result turns
        // out to be.
        SharedData.setPushKey(getApplicationContext(),null);

        // Both listeners are empty, so the report is sent without anything acting on its outcome.
        JsonObjectRequest jsonPushRequest = new JsonObjectRequest(push_status_url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        requestQueue.add(jsonPushRequest);
        requestQueue.start();
    }
}

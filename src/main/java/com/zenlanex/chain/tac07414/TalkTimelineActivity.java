package com.zenlanex.chain.tac07414;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlanex.chain.tac07414.common.SharedData;

/**
 * トークタイムライン
 * Shows the talk named by the extras talk_id, shop_id and shop_name (MainActivity ACTION_TALK,
 * Hamburger). Callers that send no extras (MenuActivity, ProfileActivity, the talk notification)
 * stored the talk in SharedData first; those stored values are used then.
 */
public class TalkTimelineActivity extends FragmentActivity {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String talkId = getIntent().getStringExtra("talk_id");
        String shopId = getIntent().getStringExtra("shop_id");
        String shopName = getIntent().getStringExtra("shop_name");
        if (TextUtils.isEmpty(talkId)) {
            talkId = SharedData.getTalkId(getApplicationContext());
        }
        if (TextUtils.isEmpty(shopId)) {
            shopId = SharedData.getTalkShopId(getApplicationContext());
        }
        if (TextUtils.isEmpty(shopName)) {
            shopName = SharedData.getTalkShopName(getApplicationContext());
        }
        setTitle(shopName);

        setContentView(R.layout.webview);
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString(SharedData.getUA(getApplicationContext()));

        // トーク画面
        webView.loadUrl(String.format("https://app-service.example/sp/talk?uid=%1$s&sid=%2$s&talk_id=%3$s",
                SharedData.getUUID(getApplicationContext()), shopId, talkId));
    }
}

/*
 * onCreate sets up the WebView with JavaScript, DOM storage and the user agent from SharedData,
 * then loads the URL from the extras; that view is the only state. The back key and the Up button
 * close the screen in different ways.
 */
package com.zenlanex.chain.tac07414;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlanex.chain.tac07414.common.SharedData;

/**
 * アプリ内ブラウザ
 * Opened by uplink-browser:?type=inner links (MenuActivity, Hamburger) with the extras shop_id,
 * couponland_url and browser_title. The page and the links on it stay in this WebView; back steps
 * through its history and then closes the screen.
 */
public class InnerWebViewActivity extends FragmentActivity {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setLogo(R.drawable.arrow_header);
        }
        String title = getIntent().getStringExtra("browser_title");
        // A missing title extra gives an empty title.
        setTitle(title != null ? title : "");

        setContentView(R.layout.webview);
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString(SharedData.getUA(getApplicationContext()));
        // Together these lay the page out at its viewport width and zoom it out to fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        String url = getIntent().getStringExtra("couponland_url");
        // Without a URL the view stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    private void back() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes at once, without stepping back through the page history as the back key
            // does.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            // Returning true consumes the key, so the default back handling does not also close
            // the screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

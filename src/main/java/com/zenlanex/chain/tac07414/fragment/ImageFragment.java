/*
 * Shows the page or image at the IMAGE_PATH argument in a zoomable WebView and ends the progress
 * indicator when loading finishes. createView must run before onActivityCreated, because the
 * latter loads into the WebView the former creates.
 */
package com.zenlanex.chain.tac07414.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlanex.chain.tac07414.AbstractFragment;

public class ImageFragment extends AbstractFragment {
    /**
     * Argument key whose value is passed straight to WebView.loadUrl.
     */
    static final String IMAGE_PATH = "IMAGE_PATH";
    private WebView webView = null;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        String path = args.getString(IMAGE_PATH);
        webView.loadUrl(path);
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        webView = new WebView(getActivity().getApplicationContext());
        MyWebViewClient webViewClient = new MyWebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setBuiltInZoomControls(true);
        return webView;
    }

    /**
     * Its only job is to end the progress indicator once a page has finished loading.
     */
    private class MyWebViewClient extends WebViewClient {
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            finishProgress();
        }
    }
}

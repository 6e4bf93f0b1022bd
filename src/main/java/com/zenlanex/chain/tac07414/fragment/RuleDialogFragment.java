/*
 * Dialog that shows a shop's terms page in a WebView, with the shop id taken from the shopId
 * argument.
 */
package com.zenlanex.chain.tac07414.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlanex.chain.tac07414.R;

/**
 * 利用規約ダイアログ（arg: shopId）
 */
public class RuleDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set with shopId before the dialog is shown; the value goes into the
        // query without encoding.
        String shopId = getArguments().getString("shopId");

        WebView webview = new WebView(getActivity());
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 証明書エラー時は読み込みを中止する
                handler.cancel();
            }
        });
        // Loading starts before the dialog is built, while the WebView is not yet attached.
        webview.loadUrl(String.format("https://app-host.example/sp/info/rule?sid=%1$s", shopId));

        // The OK button has no listener; an AlertDialog button dismisses the dialog on its own.
        return new AlertDialog.Builder(getActivity())
                .setView(webview)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}

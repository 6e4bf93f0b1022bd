/*
 * Intercepts every link on a WebViewActivity page and turns it into an API call, a scan, another
 * screen, a reload inside the activity or an external browser. It shares the activity's public
 * shopId and stampSeq fields, and one request queue, with the API objects it creates. After each
 * finished page it stores in SharedData whether back should lead to the top screen.
 */
package com.zenlanex.chain.tac07414;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.RequestQueue;
import com.zenlanex.chain.tac07414.api.PushDetailApi;
import com.zenlanex.chain.tac07414.api.StampRegistMemo;
import com.zenlanex.chain.tac07414.api.StampRegistNextDate;
import com.zenlanex.chain.tac07414.api.StampResetApi;
import com.zenlanex.chain.tac07414.api.TicketLoadApi;
import com.zenlanex.chain.tac07414.api.TicketUseApi;
import com.zenlanex.chain.tac07414.common.SharedData;
import com.google.zxing.integration.android.IntentIntegrator;

/**
 * WebViewActivity のページ内リンク処理
 * Stamp page actions, named after their API paths, call the APIs, which answer the page through
 * execJS or by loading the stamp or ticket page again:
 *   registmemo:?memo=  registnextdate:?date=  deletenextdate:  stampreset:  ticketload:
 *   usestamp:?complete_id=&code=  privilegedel:?complete_id=  push://?pk=&uplid=
 * Scan links (uplink-stamp:?type&seq, barcode:) and the stamp card links (ticketlist:, memoregist:,
 * memolist: with seq) work as on the top page but stay in this screen. Pages of the shop page host
 * load here; any other URL opens outside the app.
 */
public class MyWebViewClient extends WebViewClient {

    public WebViewActivity activity = null;
    /**
     * The one queue handed to every API object created below.
     */
    private RequestQueue rq = null;

    public MyWebViewClient(WebViewActivity activity, RequestQueue rq) {
        this.activity = activity;
        this.rq = rq;
    }

    /**
     * チケットの利用・削除が完了したらチケットページを読み込み直す
     */
    public void ticketUseResult() {
        // TicketUseApi is constructed with this client rather than the activity, as the usestamp:
        // and privilegedel: branches show.
        activity.getTicketPage();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Runs for each finished page, including pages loaded through loadPage, so the stored back
        // target follows the last page shown.
        super.onPageFinished(view, url);
        // 戻る画面の設定
        SharedData.setBackTop(activity,
                Hamburger.getBackTopFlg(activity, url,
                        activity.getString(R.string.shop_main_id),
                        SharedData.getUUID(activity)));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String sid = activity.shopId;

        // The tests use contains, not the scheme, and the first match wins: a shop page URL whose
        // query holds registmemo: is handled as that action and is not loaded.
        if (url.contains("registmemo:")) {
            new StampRegistMemo(activity, rq, sid, uri.getQueryParameter("memo")).registMemo();
        } else if (url.contains("registnextdate:")) {
            new StampRegistNextDate(activity, rq, sid, uri.getQueryParameter("date")).registNextDate();
        } else if (url.contains("deletenextdate:")) {
            // Delete sends no date.
            new StampRegistNextDate(activity, rq, sid, null).deleteNextDate();
        } else if (url.contains("stampreset:")) {
            new StampResetApi(activity, rq, sid).resetStamp();
        } else if (url.contains("ticketload:")) {
            new TicketLoadApi(activity, rq, sid).getTicket();
        } else if (url.contains("usestamp:")) {
            // Use passes the code and complete_id; delete, under privilegedel:, passes no code.
            new TicketUseApi(this, rq, sid, uri.getQueryParameter("code")).load("use", uri.getQueryParameter("complete_id"));
        } else if (url.contains("privilegedel:")) {
            new TicketUseApi(this, rq, sid, null).load("delete", uri.getQueryParameter("complete_id"));
        } else if (url.contains("push://")) {
            new PushDetailApi(activity, rq, view).load(uri.getQueryParameter("pk"), uri.getQueryParameter("uplid"));
        } else if (url.contains("uplink-stamp:")) {
            // seq is stored before the scan starts, whichever reader is chosen.
            SharedData.setStampSeq(activity, uri.getQueryParameter("seq"));
            String stampType = uri.getQueryParameter("type");
            if ("qrcode".equals(stampType)) {
                // 読み取り結果は WebViewActivity.onActivityResult へ
                SharedData.setReaderType(activity, 1);
                new IntentIntegrator(activity).setCaptureActivity(StampQRActivity.class).initiateScan();
            } else {
                // type bluetooth opens StampBluetoothActivity, wifi opens StampWifiActivity, and
                // any other or missing type opens the code entry screen.
                Class<?> screen = "bluetooth".equals(stampType) ? StampBluetoothActivity.class
                        : "wifi".equals(stampType) ? StampWifiActivity.class : StampCodeAuthActivity.class;
                Intent intent = new Intent(activity, screen);
                intent.putExtra("shopId", sid);
                // Beacon parameters that are absent from the link are passed as null extras.
                intent.putExtra("uuid", uri.getQueryParameter("uuid"));
                intent.putExtra("major_id", uri.getQueryParameter("major_id"));
                intent.putExtra("minor_id", uri.getQueryParameter("minor_id"));
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
            }
        } else if (url.contains("barcode:")) {
            SharedData.setReaderType(activity, 2);
            new IntentIntegrator(activity).setCaptureActivity(PointBarcodeActivity.class).initiateScan();
        } else if (url.contains("ticketlist:")) {
            // seq is set on the activity before the load; the page paths take it as their third
            // format argument.
            activity.stampSeq = uri.getQueryParameter("seq");
            activity.getTicketPage();
        } else if (url.contains("memoregist:")) {
            activity.stampSeq = uri.getQueryParameter("seq");
            activity.loadPage("/sp/stamp/memo-regist?uid=%1$s&sid=%2$s&seq=%3$s", "top-menu-stamp:");
        } else if (url.contains("memolist:")) {
            activity.stampSeq = uri.getQueryParameter("seq");
            activity.loadPage("/sp/stamp/past?uid=%1$s&sid=%2$s&seq=%3$s", "top-menu-stamp:");
        } else if (url.contains("uplink-browser:") && "inner".equalsIgnoreCase(uri.getQueryParameter("type"))) {
            // アプリ内ブラウザ
            Intent intent = new Intent(activity, InnerWebViewActivity.class);
            // couponland_url and browser_title are the keys InnerWebViewActivity reads; an
            // uplink-browser link of any other type reaches the last branch and opens outside the
            // app.
            intent.putExtra("shop_id", sid);
            intent.putExtra("couponland_url", uri.getQueryParameter("url"));
            intent.putExtra("browser_title", uri.getQueryParameter("title"));
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        } else if (url.startsWith(WebViewActivity.PAGE_HOST + "/")) {
            // 店舗ページはWebView内で読み込む
            view.loadUrl(url);
        } else {
            // 外部ブラウザ(uplink-browser: は url、link: は page_id が開く先)
            String target = url.contains("uplink-browser:") ? uri.getQueryParameter("url")
                    : url.contains("link:") ? uri.getQueryParameter("page_id") : url;
            // Because the page-host test requires the trailing slash, the bare host, or a host
            // that merely begins with PAGE_HOST, ends up here.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
        // true for every URL, so the WebView never navigates on its own; even shop pages load
        // through the explicit loadUrl above.
        return true;
    }
}

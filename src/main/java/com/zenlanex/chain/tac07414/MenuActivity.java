/*
 * Shows the chain's top menu in a WebView loaded from a backend page whose URL carries the shop
 * id, the device UUID and an initial-access flag. Link taps in that page are caught by marker
 * checks and turned into native screens (mostly MainActivity with an ACTION extra), barcode or QR
 * scans, or browser views, while unmatched backend URLs only refresh the cached menu JSON.
 * onResume rebuilds the top URL and reloads it only while the initial-activation flag in
 * SharedData is "" or "1", and it may query the app version to raise a non-cancelable update
 * dialog. Deep links are saved by handleIntent and consumed once by handleDeepLink in onStart,
 * which asks the backend which shop page to open. Scan results come back through onActivityResult,
 * routed by the reader type kept in SharedData, and the stamp and barcode APIs report back through
 * result, barcode_result and apiFail.
 */
package com.zenlanex.chain.tac07414;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.zenlanex.chain.tac07414.api.PointBarcodeApi;
import com.zenlanex.chain.tac07414.api.ShopAPI;
import com.zenlanex.chain.tac07414.api.StampAuthApi;
import com.zenlanex.chain.tac07414.api.TopmenuAPI;
import com.zenlanex.chain.tac07414.common.SharedData;
import com.zenlanex.chain.tac07414.item.ProgressDialogEx;
import com.zenlanex.chain.tac07414.util.HttpUtils;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MenuActivity extends FragmentActivity implements ComponentCallbacks2
{

    /**
     * Set from the shop_main_id resource in onCreate and passed to the stamp screens, the in-app
     * browser and the stamp and barcode APIs.
     */
    private String shopId = null;
    private String seq = null;
    /**
     * Bound in onCreate after setContentView; reload, execJS and barcode_result all assume it is
     * already set.
     */
    private WebView webView;
    /**
     * Rebuilt in onCreate and on every onResume, and overwritten in onPageFinished with the URL
     * actually loaded, minus any cid parameters.
     */
    private String top_page_url;

    /**
     * Loaded once in onCreate and again on each onResume, so the menu data is requested every time
     * the screen returns to the front.
     */
    private TopmenuAPI topmenuApi = null;

    /**
     * Non-null while an update dialog exists; onResume skips the version request in that case, and
     * the dialog's OK handler sets it back to null.
     */
    private AlertDialog alertForceUpdate;
    /**
     * Keeps the last network error dialog so checkConnected can dismiss it before showing a new
     * one, leaving at most one on screen.
     */
    private AlertDialog alertNetWork;
    /**
     * Becomes true only after the version API answers "000" with a non-empty version;
     * forceUpdateAlert does nothing while it is false, and OK resets it.
     */
    private Boolean force_update = false;
    /**
     * Version string from the version API; forceUpdateAlert compares it part by part with the
     * installed versionName.
     */
    private String store_version = null;
    /**
     * Store page opened with ACTION_VIEW when the user taps OK in the update dialog.
     */
    private String store_url = null;
    /**
     * Set to null in onStart and filled by handleDeepLink; while it is non-null, onStop ends the
     * app indexing view that handleDeepLink started.
     */
    private String AppIndexing_WEB_URL;

    /**
     * Default profile labels; the getprofileitemname request may replace all three. The first-run
     * launch in onCreate runs before that request, so it carries these defaults.
     */
    private String nameTitle = "お名前";
    private String kanaTitle = "お名前(カナ)";
    private String birthdayTitle = "お誕生日";

    /**
     * Self reference that the anonymous WebView client uses as the Context for intents and for
     * IntentIntegrator.
     */
    private MenuActivity activity = null;
    /**
     * True while an error toast from result is on screen; it blocks a second toast until the
     * wrapping layout detaches.
     */
    private boolean isToast = false;
    /**
     * Volley queue created on the first stamp QR result in onActivityResult and reused after that.
     */
    private RequestQueue rq = null;

    static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    /**
     * App indexing client built in onCreate, connected only in handleDeepLink, and disconnected in
     * onStop when a view action exists.
     */
    private GoogleApiClient mClient;

    /**
     * Setup runs in this order: first-run profile prompt, user-agent reset, menu and shop loads,
     * window feature, location service, URL build, layout, optional label fetch, update check,
     * WebView setup and load, and finally the deep link check on the launching intent.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        //初回起動
        if (SharedData.isStartUp(getApplicationContext())){
            // Marks this access as initial, so the top URL built below carries isInitialAccess=1
            // and the next onResume reloads the page.
            SharedData.setInitialActivation(getApplicationContext(), "1");

            // The profile screen receives the main shop id and the three field labels, which are
            // still the defaults at this point in onCreate.
            Intent profileInputIntent = new Intent(getApplicationContext(), ProfileActivity.class);
            profileInputIntent.putExtra( "shopId", getString(R.string.shop_main_id));
            profileInputIntent.putExtra("name", nameTitle);
            profileInputIntent.putExtra("kana", kanaTitle);
            profileInputIntent.putExtra("birthday", birthdayTitle);

            //二重起動の抑制
            profileInputIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(profileInputIntent);
        }

        activity = this;

        // UAを初期化(再取得してほしい)
        SharedData.setUA(this, "");

        // Kept in a field because onResume calls load again on the same instance.
        topmenuApi = new TopmenuAPI(this);
        topmenuApi.load();
        // 店舗情報(アナリティクスのトラッキングID)
        new ShopAPI(this).load();

        // requestFeature has to run before setContentView below; Android rejects a window feature
        // requested after the content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        //Locationのサービス開始処理
        startService(new Intent(this, LocationService.class));

        //ShopIdの取得、URLの生成
        shopId = getString(R.string.shop_main_id);
        // The UUID from SharedData becomes the uid parameter of the top page URL.
        String uid = SharedData.getUUID(getApplicationContext());

        // Positional format: %1$s is the shop id, %2$s the UUID, %3$s the initial-activation flag;
        // on first run the flag set above is "1", so the URL ends in isInitialAccess=1.
        top_page_url = String.format("https://app-backend.example/sp/top-menu?sid=%1$s&uid=%2$s&isInitialAccess=%3$s",shopId, uid, SharedData.getInitialActivation(getApplicationContext()));

        // The layout must be set before findViewById looks up the WebView further down.
        setContentView(R.layout.activity_webview_top);

        //プロフィール表示名を取得してSharedDataに設定
        if (SharedData.isFirstSegment(getApplicationContext())){
            // Only when SharedData reports the first segment; the request posts the API key, the
            // UUID, the user agent and the main shop id.
            RequestParams params = new RequestParams();
            params.put("key", getString(R.string.api_key));
            params.put("uid",  SharedData.getUUID(this));
            params.put("ua",  SharedData.getUA(this));
            params.put("msid", getString(R.string.shop_main_id));
            HttpUtils.post("https://app-backend.example/api/shop/getprofileitemname", params, new JsonHttpResponseHandler()
            {
                @Override
                public void onSuccess( int statusCode, Header[] headers, JSONObject response )
                {
                    try
                    {
                        // "000" means success: the names object supplies all three labels, which
                        // go both into the fields and into SharedData. Any other code is only
                        // logged, and the defaults stay.
                        if (response.getString("statusCode").equals("000")){

                            JSONObject names = response.getJSONObject("names");
                            nameTitle = names.getString("name");
                            kanaTitle = names.getString("kana");
                            birthdayTitle = names.getString("birthday");

                            SharedData.setNameTitle(getApplicationContext(), nameTitle);
                            SharedData.setKanaTitle(getApplicationContext(), kanaTitle);
                            SharedData.setBirthdayTitle(getApplicationContext(), birthdayTitle);
                        }else{
                            Log.e("onResponse: ","statusCode is not 000");
                        }

                    }
                    catch( JSONException e )
                    {
                        e.printStackTrace();
                        Log.e("onResponse: ",e.getMessage());
                    }
                }

                @Override
                public void onFailure( int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse )
                {
                    // errorResponse can be absent on failure; String.valueOf then logs the text
                    // "null" instead of throwing.
                    Log.e("ユーザ名タイトル取得", String.valueOf(errorResponse));
                }
            });
        }

        //通信中のProcess Dialogのセット
        final ProgressDialogEx loading = new ProgressDialogEx( this );

        //強制アップデートが必要かのチェック
        forceUpdateAlert();
        // The client shows the loading dialog on each page start and dismisses it on finish, and
        // it handles every link tap in shouldOverrideUrlLoading.
        WebViewClient client = new WebViewClient()
        {
            // Cancelling the handler stops the load, so a page with a certificate error stays
            // blank rather than being shown.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 証明書エラーのあるページは読み込まない
                handler.cancel();
            }

            // Markers are tested with contains, in this order, and the first match wins, so a URL
            // carrying two markers is handled by the earlier branch. The method always returns
            // true, so the WebView never navigates by itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                //ページ内リンクのスキームごとに画面遷移
                boolean in_webview = false;
                // Restarts this screen. The flag goes to "0" first, so the top URL built by the
                // new instance carries isInitialAccess=0.
                if (url.contains("top-menu:")) {
                    in_webview = true;
                    SharedData.setInitialActivation(getApplicationContext(), "0");
                    // getIntent returns the intent that created this instance, because onNewIntent
                    // never calls setIntent.
                    Intent intent = getIntent();
                    // A deep link this screen was opened with was handled then; it is not handed on.
                    intent.setData(null);
                    // Calling overridePendingTransition(0, 0) before and after finish, together
                    // with the no-animation flag, keeps the restart from showing a transition.
                    overridePendingTransition( 0, 0 );
                    intent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // This restarts the activity with its own launching intent, less its deep link.
                    finish();
                    overridePendingTransition( 0, 0 );
                    startActivity( intent );
                } else if (url.contains("top-menu-shop:")) {
                    in_webview = true;
                    // After the native screen starts, the top page reloads in the background so it
                    // is current when the user comes back.
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra( "ACTION", "ACTION_SHOP_SEARCH");
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    webView.reload();
                } else if (url.contains("top-menu-menu:")) {
                    in_webview = true;
                    // This branch starts the menu screen but does not reload the top page, unlike
                    // most of its neighbors.
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra( "ACTION", "ACTION_MENU");
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else if (url.contains("top-menu-stamp:")) {
                    in_webview = true;
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra( "ACTION", "ACTION_STAMP");
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    webView.reload();
                } else if (url.contains("barcode:")) {
                    in_webview = true;
                    // Reader type 2 tells onActivityResult to treat the scan as a point barcode
                    // instead of a stamp QR code.
                    SharedData.setReaderType(activity, 2);
                    new IntentIntegrator(activity).setCaptureActivity(PointBarcodeActivity.class).initiateScan();

                } else if (url.contains("uplink-stamp:")) {
                    // Both flags are set before any screen starts, so the screen that follows sees
                    // that it came straight from the top and that Back should lead here.
                    in_webview = true;

                    // トップから直接遷移したことを設定
                    SharedData.setDirectFromTop(getApplicationContext(), true);
                    // 遷移画面からのBackの場合、Topに戻ってくる
                    SharedData.setBackTop(getApplicationContext(),true);

                    Uri uri = Uri.parse(url);
                    // The type parameter picks the method: "qrcode", "bluetooth" or "wifi". Any
                    // other value, including a missing type, falls through to code entry.
                    String stampType = uri.getQueryParameter("type");

                    // The stamp sequence id is stored in SharedData for the stamp screens, not
                    // passed as an extra.
                    final String seqId = uri.getQueryParameter("seq");
                    SharedData.setStampSeq(getApplicationContext(), seqId);

                    final Bundle args = new Bundle();
                    args.putString("shopId", shopId);

                    final FragmentManager fm = getSupportFragmentManager();

                    // QR読み取り
                    if( "qrcode".equals(stampType) ){
                        //スキャン＋イベント起動
                        SharedData.setReaderType(activity, 1);
                        new IntentIntegrator(activity).setCaptureActivity(StampQRActivity.class).initiateScan();

                        // BLE

                    } else if( "bluetooth".equals(stampType) ){
                        // Below Android M there are no runtime permissions, so the flag stays true
                        // and the beacon screen always opens.
                        boolean canUseBluetooth = true;

                        // 位置情報の権限の確認
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            canUseBluetooth = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                        }
                        // 権限の許可判定
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canUseBluetooth) {
                            // 位置情報の利用許可がされていない場合、ユーザに通知
                            final String appName = getString(R.string.app_name);
                            Toast.makeText(getApplicationContext(), "位置情報を利用するためには、お使いのデバイスの設定で" + appName + "に位置情報を常に許可にする必要があります。", Toast.LENGTH_LONG).show();
                        }else {
                            // The beacon identifiers are copied from the query; a missing
                            // parameter becomes a null extra.
                            String uuid = uri.getQueryParameter("uuid");
                            String major_id = uri.getQueryParameter("major_id");
                            String minor_id = uri.getQueryParameter("minor_id");

                            Context context = getApplicationContext();
                            Intent intent = new Intent(context, StampBluetoothActivity.class);
                            intent.putExtra("shopId", shopId);
                            intent.putExtra("uuid", uuid);
                            intent.putExtra("major_id", major_id);
                            intent.putExtra("minor_id", minor_id);
                            //二重起動の抑制
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }

                        // WiFiの場合
                    } else if( "wifi".equals(stampType) ){

                        // The Wi-Fi stamp screen gets only the shop id.
                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, StampWifiActivity.class);
                        intent.putExtra("shopId", shopId);
                        //二重起動の抑制
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);

                        // コードの場合
                    } else {

                        // Code entry is the fallback for any stamp type not matched above.
                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, StampCodeAuthActivity.class);
                        intent.putExtra("shopId", shopId);
                        //二重起動の抑制
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }

                } else if (url.contains("ticketlist:")) {
                    in_webview = true;
                    Uri uri = Uri.parse(url);
                    // The sequence id goes to MainActivity as the seq extra along with the ticket
                    // list action.
                    String seq = uri.getQueryParameter("seq");
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra( "ACTION", "ACTION_STAMP_TICKET");
                    intent.putExtra( "seq", seq);
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    webView.reload();
                } else if (url.contains("memoregist:")) {
                    in_webview = true;
                    Uri uri = Uri.parse(url);
                    // Unlike ticketlist, the sequence id is also stored in SharedData before
                    // MainActivity opens.
                    String seq = uri.getQueryParameter("seq");
                    SharedData.setStampSeq(getApplicationContext(), seq);
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra( "ACTION", "ACTION_RESERVE_REGIST");
                    intent.putExtra( "seq", seq);
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    webView.reload();
                } else if (url.contains("memolist:")) {
                    in_webview = true;
                    Uri uri = Uri.parse(url);
                    // Same handling as memoregist, but it opens the reservation list action.
                    String seq = uri.getQueryParameter("seq");
                    SharedData.setStampSeq(getApplicationContext(), seq);
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra( "ACTION", "ACTION_RESERVE_LIST");
                    intent.putExtra( "seq", seq);
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    webView.reload();
                } else if (url.contains("coupon-detail:")) {
                    in_webview = true;

                    // 遷移画面からのBackの場合、Topに戻ってくる
                    SharedData.setBackTop(getApplicationContext(),true);

                    Uri uri = Uri.parse(url);
                    String cid = uri.getQueryParameter("cid");
                    // Clearing this flag records that the coupon was not reached from the push
                    // list.
                    SharedData.setTapPushInMenu(getApplicationContext(),false);
                    SharedData.setCouponIdHistory(getApplicationContext(),cid);

                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra( "ACTION", "ACTION_COUPON_DETAIL");
                    intent.putExtra( "ACTION_PAGE_ID", cid);
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    webView.reload();
                } else if (url.contains("top-menu-booking:")) {
                    in_webview = true;

                    // 遷移画面からのBackの場合、Topに戻ってくる
                    SharedData.setBackTop(getApplicationContext(),true);

                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra( "ACTION", "ACTION_BOOKING");
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    webView.reload();
                } else if (url.contains("push://")) {
                    in_webview = true;
                    Uri uri = Uri.parse(url);
                    // The pk and uplid query values become the push key and upload id extras for
                    // the push detail action.
                    String paramPk = uri.getQueryParameter("pk");
                    String paramUplId = uri.getQueryParameter("uplid");

                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra( "ACTION", "ACTION_PUSH_DETAIL");
                    intent.putExtra( "ACTION_PUSH_KEY", paramPk);
                    intent.putExtra( "ACTION_UPL_ID", paramUplId);
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    webView.reload();
                } else if (url.contains("top-menu-point:")) {
                    in_webview = true;
                    // The three point markers map to ACTION_POINT, ACTION_POINT_DETAIL and
                    // ACTION_POINT_TICKETS respectively.
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra( "ACTION", "ACTION_POINT");
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    webView.reload();
                }else if (url.contains("top-menu-point-detail:")) {
                    in_webview = true;
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra( "ACTION", "ACTION_POINT_DETAIL");
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    webView.reload();
                }else if (url.contains("top-menu-point-tickets:")) {
                    in_webview = true;
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra( "ACTION", "ACTION_POINT_TICKETS");
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    webView.reload();

                } else if (url.contains("top-menu-event:")) {
                    in_webview = true;

                    Intent intent = new Intent(activity, MainActivity.class);
                    // An exact "top-menu-event:" with nothing after it shows the calendar list;
                    // anything longer is parsed for a page_id query parameter and opens that
                    // event's detail.
                    if (url.equals("top-menu-event:"))
                    {
                        //page_id がなかった場合は一覧を表示
                        intent.putExtra("ACTION", "ACTION_CALENDAR");
                    }
                    else
                    {
                        Uri uri = Uri.parse(url);
                        String pid = uri.getQueryParameter("page_id");
                        intent.putExtra("ACTION", "ACTION_EVENT_DETAIL");
                        intent.putExtra("ACTION_PAGE_ID", pid);
                    }

                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    webView.reload();
                } else if (url.contains("top-menu-movie:")) {
                    in_webview = true;
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra( "ACTION", "ACTION_MOVIE");
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    webView.reload();
                } else if (url.contains("top-menu-push:")) {
                    in_webview = true;

                    //メニューからプッシュ一覧を開いたフラグを立てる
                    SharedData.setTapPushInMenu(getApplicationContext(),true);

                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra( "ACTION", "ACTION_NEWS");
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    webView.reload();
                }else if (url.contains("top-menu-info:")) {
                    in_webview = true;
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra( "ACTION", "ACTION_INFORMATION");
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    webView.reload();
                } else if (url.contains("top-menu-talk:")) {
                    in_webview = true;
                    //ハンバーガーメニューTopからトーク起動のフラグ
                    SharedData.setTalkShowTop(getApplicationContext(), "0");
                    Intent intent = new Intent(activity, TalkTimelineActivity.class);
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                } else if (url.contains("top-menu-coupon:")) {
                    in_webview = true;
                    SharedData.setTapPushInMenu(getApplicationContext(),false);

                    Intent intent = new Intent(activity, MainActivity.class);
                    // The same exact-match rule as the event branch: the bare marker opens the
                    // coupon list, and a longer URL opens the detail for its page_id.
                    if (url.equals("top-menu-coupon:"))
                    {
                        //page_id がなかった場合は一覧を表示
                        intent.putExtra( "ACTION", "ACTION_COUPON");
                    }
                    else
                    {
                        Uri uri = Uri.parse(url);
                        String pid = uri.getQueryParameter("page_id");
                        intent.putExtra( "ACTION", "ACTION_COUPON_DETAIL");
                        intent.putExtra( "ACTION_PAGE_ID", pid);
                    }

                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    webView.reload();
                } else if (url.contains("top-menu-photo:")) {
                    in_webview = true;
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra( "ACTION", "ACTION_PHOTO");
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    webView.reload();
                } else if (url.contains("top-menu-main:")) {
                    in_webview = true;
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra( "ACTION", "ACTION_MAIN");
                    // The page extra "group" goes with ACTION_MAIN.
                    intent.putExtra("page", "group");
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    webView.reload();
                } else if (url.contains("link:")) {
                    in_webview = true;

                    Uri uri = Uri.parse(url);
                    // The page_id parameter holds the target address; url is reassigned to it, and
                    // that address is opened outside the app.
                    url = uri.getQueryParameter("page_id");
                    Uri uriLink = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uriLink);
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    view.getContext().startActivity(intent);
                    webView.reload();
                } else if (url.contains("uplink-browser:")) {
                    in_webview = true;

                    Uri uri = Uri.parse(url);
                    String browser_type = uri.getQueryParameter("type");
                    url = uri.getQueryParameter("url");
                    String title = uri.getQueryParameter("title");

                    // Only the type "inner", in any letter case, opens the in-app browser with the
                    // url and title; any other type opens an external viewer and reloads the top
                    // page.
                    if ("inner".equalsIgnoreCase(browser_type)) {
                        //アプリ内ブラウザ
                        Context context = view.getContext();
                        Intent intent = new Intent(context, InnerWebViewActivity.class);
                        intent.putExtra("shop_id", shopId);
                        intent.putExtra("couponland_url", url);
                        intent.putExtra("browser_title", title);
                        //二重起動の抑制
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        view.getContext().startActivity(intent);

                    } else {
                        //外部ブラウザ
                        Uri uriLink = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uriLink);
                        //二重起動の抑制
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        view.getContext().startActivity(intent);
                        webView.reload();
                    }

                } else if (url.contains("top-menu-guide:")) {
                    in_webview = true;

                    Uri uri = Uri.parse(url);
                    String packageName = uri.getQueryParameter("package");

                    // If the package named in the query has a launch intent it is started;
                    // otherwise the Google Play details page for that package is opened.
                    Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);

                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Uri uriLink = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName);
                        Intent intentLink = new Intent(Intent.ACTION_VIEW, uriLink);
                        //二重起動の抑制
                        intentLink.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        view.getContext().startActivity(intentLink);
                    }
                }else if (url.contains("top-menu-introduce:")) {
                    in_webview = true;
                    // Starts the introduce action without reloading the top page.
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra( "ACTION", "ACTION_INTRODUCE");
                    //二重起動の抑制
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }

                //該当しないURLは外部で開く。サーバのURLの場合はメニューJSONを再取得する
                boolean isUplinkAPI = url.contains("https://app-backend.example");

                // An unmatched URL that is not on the backend opens in an external viewer; a
                // backend URL is not loaded but triggers a fresh fetch of the menu JSON.
                if (!in_webview) {
                    if( !isUplinkAPI ){

                        Uri uriLink = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uriLink);
                        //二重起動の抑制
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        view.getContext().startActivity(intent);
                    }else{
                        // The menu URL is built from the main shop id and the API key; the top
                        // page is not reloaded afterwards.
                        String access_url = "https://app-backend.example/" + String.format("api/topmenu/menu?msid=%1$s&key=%2$s", getString(R.string.shop_main_id), getString(R.string.api_key));
                        HttpUtils.get(access_url, new RequestParams(), new JsonHttpResponseHandler()
                        {
                            // Only the array form of the reply is stored in SharedData as the menu
                            // JSON.
                            @Override
                            public void onSuccess( int statusCode, Header[] headers, JSONArray response )
                            {
                                SharedData.setMenuJson(getApplicationContext(), response.toString());
                            }

                            @Override
                            public void onFailure( int statusCode, Header[] headers, String responseString, Throwable throwable )
                            {
                                Log.e("Api call Error!!!!!!!!!", throwable.toString());
                                Log.e("Api call Error!!!!!!!!!", responseString);
                                Toast.makeText(getApplicationContext(), "予期せぬエラーが発生しました！", Toast.LENGTH_LONG).show();
                            }

                            // Both failure overloads show the same toast; the string one also logs
                            // the raw body.
                            @Override
                            public void onFailure( int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse )
                            {
                                Log.e("JSON Api call Error!!!", throwable.toString());
                                Toast.makeText(getApplicationContext(), "予期せぬエラーが発生しました！", Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                }

                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            // The loaded URL replaces top_page_url after each "&cid=" plus digits is removed, e.g.
            // "…&isInitialAccess=0&cid=25" becomes "…&isInitialAccess=0", so a coupon id is not
            // carried over.
            @Override
            public void onPageFinished( WebView view, String url )
            {
                super.onPageFinished( view, url );
                // loading画面を消す
                if( loading.isShowing() )
                {
                    loading.dismiss();
                }

                //URLから&cid＊＊＊までの正規表現化（先頭に＆があるので., を付けない）
                final Pattern p = Pattern.compile("&cid=[0-9]*");
                //読み込んだURLから&cidを取り除いてtop_page_urlに保存
                final Matcher m = p.matcher(url);
                top_page_url = m.replaceAll("");
            }

            // The shared loading dialog appears at every page start, including reloads triggered
            // by the link branches.
            @Override
            public void onPageStarted( WebView view, String url, Bitmap favicon )
            {
                super.onPageStarted( view, url, favicon );
                loading.show();
            }

            // Any load error only leads to a connectivity check; if the device is online, no
            // message is shown.
            @Override
            public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
            {
                checkConnected();
            }
        };
        // Must follow setContentView, or the view would not be found.
        webView = (WebView) findViewById( R.id.webViewTop );

        // On Lollipop and later, compatibility mode lets the page load some insecure subresources
        // instead of blocking all of them.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
        }

        webView.setWebViewClient( client );
        webView.setWebChromeClient(new WebChromeClient());

        // The user agent is read back from SharedData, which this method reset earlier.
        webView.getSettings().setUserAgentString( SharedData.getUA( getApplicationContext() ) );
        webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState( WebSettings.PluginState.ON );

        // キャッシュ設定
        webView.getSettings().setAppCacheEnabled(true);
        // 8 * 1024 * 1024 = 8,388,608 bytes (8 MiB) for the application cache.
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        webView.getSettings().setAppCachePath("/");
        // LOAD_NO_CACHE makes every load come from the network, regardless of the cache settings
        // above.
        webView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );


        // ズーム用設定
        webView.getSettings().setUseWideViewPort(true);
        // With wide viewport and overview mode the page fits the screen width; pinch zoom is
        // allowed, but the on-screen zoom buttons are hidden.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // WebView表示
        webView.loadUrl( top_page_url );

        // Built but not connected here; handleDeepLink connects it only when a deep link is
        // pending.
        mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        //Intentの処理
        handleIntent(getIntent());
    }

    /**
     * A repeat launch of this screen stores its deep link and, if SharedData still reports
     * start-up, opens the profile screen again, now with any labels fetched since.
     */
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        //Intentの処理
        handleIntent(intent);

        //初回起動
        if (SharedData.isStartUp(getApplicationContext())){
            SharedData.setInitialActivation(getApplicationContext(), "1");

            Intent profileInputIntent = new Intent(getApplicationContext(), ProfileActivity.class);
            profileInputIntent.putExtra( "shopId", getString(R.string.shop_main_id));
            profileInputIntent.putExtra("name", nameTitle);
            profileInputIntent.putExtra("kana", kanaTitle);
            profileInputIntent.putExtra("birthday", birthdayTitle);
            //二重起動の抑制
            profileInputIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(profileInputIntent);
        }
    }

    private void handleIntent(Intent intent){
        if (intent == null) return;
        String deeplinkURL = intent.getDataString();
        if (deeplinkURL != null && deeplinkURL.length() > 0 && deeplinkURL.toLowerCase().startsWith("http")){
            //DeepLinkのURLを保存
            SharedData.setDeepLinkURL(this, deeplinkURL);
        }

    }

    /**
     * Clearing the URL first means onStop ends an indexing view only if handleDeepLink started one
     * during this start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // AppIndexのURLを初期化
        AppIndexing_WEB_URL = null;

        //Deeplinkのチェック
        handleDeepLink();
    }

    private Action newViewActionForAppIndex() {
        //AppIndexing用URLが未設定なら何もせず終了
        if (AppIndexing_WEB_URL == null) return null;

        Uri appUri = Uri.parse( AppIndexing_WEB_URL );
        Uri webUrl = Uri.parse("android-app://" + getPackageName() + "/" + AppIndexing_WEB_URL.replace("://", "/"));

        Action viewAction = Action.newAction(Action.TYPE_VIEW,
                getResources().getString(R.string.app_name),
                appUri,
                webUrl
        );
        return viewAction;
    }

    //============================================
    //Deep Linkへのアクセスの処理
    //  サーバに問い合わせて店舗ページを開く
    //============================================
    private void handleDeepLink(){

        String deeplinkURL = SharedData.getDeepLinkURL(this);
        if (deeplinkURL == null || deeplinkURL.length() == 0) return;

        // 保存されたDeeplinkのURLを一度クリア
        SharedData.setDeepLinkURL(this, "");

        //URLを保存
        AppIndexing_WEB_URL = deeplinkURL;
        Action viewAction = newViewActionForAppIndex();
        // The URL was just set to a non-empty value, so the action here is never null.
        if (viewAction != null) {
            mClient.connect();
            AppIndex.AppIndexApi.start(mClient, viewAction);
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("key", getString(R.string.api_key));
        params.put("uid", SharedData.getUUID(this));
        params.put("ua", SharedData.getUA(this));
        params.put("package_id", getPackageName());
        params.put("url", deeplinkURL);

        // A new queue is made for each deep link request.
        RequestQueue queue = MyVolley.newRequestQueue(this);
        CustomRequest  jsonObjRequest = new CustomRequest (Request.Method.POST,
                "https://app-backend.example/api/shop/deeplink", params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("statusCode").equals("000")){
                                // optString returns "" for a missing key, so a reply without
                                // shop_id opens nothing.
                                String shop_id = response.optString("shop_id");
                                if (shop_id == null || shop_id.length() == 0)return;

                                // The shop page opens in WebViewActivity with the model type
                                // "chain". JSON and network errors are silently ignored.
                                Intent intent = new Intent(MenuActivity.this, WebViewActivity.class);
                                intent.putExtra("shop_id", shop_id);
                                intent.putExtra("model_type", "chain");

                                //二重起動の抑制
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        queue.add(jsonObjRequest);
    }

    /**
     * Ends the indexing view and disconnects only when this start handled a deep link, matching
     * the connect in handleDeepLink.
     */
    @Override
    public void onStop() {
        Action viewAction = newViewActionForAppIndex();
        if (viewAction != null) {
            AppIndex.AppIndexApi.end(mClient, viewAction);
            mClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Each return to the screen reloads the menu, may check for updates, rebuilds the top URL with
     * any coupon history, reloads the page only while the flag allows, and then asks the page to
     * refresh its badge count.
     */
    @Override
    public void onResume(){
        super.onResume();

        topmenuApi.load();

        // TopMenu JSONから強制アップデートする時は処理
        TopmenuData topmenuData = new TopmenuData(this);
        String force_update_from_topmenu = topmenuData.getFoceUpdate();
        // A missing flag counts as "0", so no version request is made.
        if (force_update_from_topmenu == null){
            force_update_from_topmenu = "0";
        }

        // The version API is queried only when no update dialog exists and the menu data asks for
        // a forced update.
        if( alertForceUpdate == null && force_update_from_topmenu.equals("1") ) {
            final Map<String, String> paramForce = new HashMap<String, String>();
            paramForce.put("key", getString(R.string.api_key));
            paramForce.put("uid", SharedData.getUUID(MenuActivity.this));
            paramForce.put("ua", SharedData.getUA(MenuActivity.this));
            paramForce.put("package_id", getPackageName());
            String url = "https://app-backend.example/api/appversion";
            RequestQueue queue = MyVolley.newRequestQueue(MenuActivity.this);
            CustomRequest jsonObjRequest = new CustomRequest(Request.Method.POST,
                    url, paramForce,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // An update is acted on only for "000" with a non-empty version;
                                // then the fields are set and the dialog check runs inside the
                                // callback.
                                Boolean tmp_force_update = response.getString("statusCode").equals("000");
                                if (tmp_force_update && response.getString("version").length() > 0) {
                                    force_update = tmp_force_update;
                                    store_version = response.getString("version");
                                    store_url = response.getString("store_url");
                                    MenuActivity.this.forceUpdateAlert();
                                }
                            } catch (JSONException e) {
                            }

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
            queue.add(jsonObjRequest);
        }

        // 強制アップデートが必要かのチェック
        forceUpdateAlert();

        // The URL is rebuilt with the current flag, e.g. isInitialAccess=0 after a top-menu
        // restart.
        top_page_url = String.format("https://app-backend.example/sp/top-menu?sid=%1$s&uid=%2$s&isInitialAccess=%3$s",shopId, SharedData.getUUID(getApplicationContext()),SharedData.getInitialActivation(getApplicationContext()));

        //クーポンIDの履歴があればURLに付与
        if (!SharedData.getCouponIdHistory(getApplicationContext()).equals("0"))
        {
            // A stored coupon id is appended, e.g. "&cid=25"; the history is reset to "0" here
            // whether or not the page reloads below.
            top_page_url += "&cid=" + SharedData.getCouponIdHistory(getApplicationContext());
            //cid削除
            SharedData.setCouponIdHistory(getApplicationContext(), "0");
        }

        //初回アクセス時のみトップページを読み込み直す
        if (SharedData.getInitialActivation(getApplicationContext()).equals("") || SharedData.getInitialActivation(getApplicationContext()).equals("1")) {
            // The flag goes to "0" before the load, so later resumes skip the reload until
            // onTrimMemory or a first-run path sets it to "1" again.
            SharedData.setInitialActivation(getApplicationContext(), "0");
            webView.loadUrl(top_page_url);
        }

        //未読件数表示
        execJS("loadBadgeNum();");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * ネットワーク接続チェック
     */
    protected boolean isConnected()
    {
        // No active network counts as not connected.
        ConnectivityManager cm = (ConnectivityManager) getApplication().getSystemService( CONNECTIVITY_SERVICE );
        if( cm.getActiveNetworkInfo() != null )
        {
            return cm.getActiveNetworkInfo().isConnected();
        }
        return false;
    }

    /**
     * ネットワークチェック
     * 未接続の場合はエラー
     */
    protected void checkConnected()
    {
        // Nothing happens while connected; offline, any earlier dialog is dismissed first so only
        // one network dialog is shown.
        if( !isConnected() )
        {
            if( alertNetWork != null && alertNetWork.isShowing() )
            {
                alertNetWork.dismiss();
            }

            alertNetWork = new AlertDialog.Builder( this ).create();
            alertNetWork.setTitle( getString( R.string.msg_network_check_title ) );
            alertNetWork.setMessage( getString( R.string.msg_network_check_message ) );
            alertNetWork.setButton( AlertDialog.BUTTON_POSITIVE, getString( R.string.button_ok ), new DialogInterface.OnClickListener()
            {
                // The OK button needs no code; the dialog closes itself when a button is pressed.
                public void onClick( DialogInterface dialog, int which )
                {

                }
            } );
            alertNetWork.setOnKeyListener( new DialogInterface.OnKeyListener()
            {
                @Override public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
                {
                    switch( event.getKeyCode() )
                    {

                    }
                    // Returning false leaves every key to default handling, so Back still cancels
                    // the dialog.
                    return false;
                }
            } );

            alertNetWork.show();
        }
    }

    /**
     * 戻るボタンタップ処理
     */
    public void OnClickPageBack( View v )
    {
        finish();
    }

    /**
     * Back finishes the screen instead of moving back in WebView history; other keys go to default
     * handling.
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        switch( keyCode )
        {
            case KeyEvent.KEYCODE_BACK:
                OnClickPageBack( null );
                return true;
        }
        return super.onKeyDown( keyCode, event );
    }

    /**
     * Returns the installed versionName, or "" when the package lookup fails.
     */
    public static String getVersionName( Context context ) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 強制アップデートのアラート
     */
    void forceUpdateAlert(){
        // Runs only after the version API has set force_update; nothing happens otherwise.
        if (force_update){
            String installedVersion = getVersionName( this );
            // The versions are compared part by part, each part's digits as an integer, so
            // "1.9" is older than "1.10"; a missing part counts as 0.
            String storeVersion = store_version;
            String[] installedParts = installedVersion.split("\\.");
            String[] storeParts = storeVersion.split("\\.");
            int compared = 0;
            // The loop stops at the first part that differs; e.g. "2.0.1" against "2.0" compares
            // 2=2, 0=0, then 1>0, so no dialog appears.
            for (int i = 0; compared == 0 && i < Math.max(installedParts.length, storeParts.length); i++) {
                // Non-digits are stripped before the "0" prefix is added, so "3b" parses as 3 and
                // an empty or all-letter part parses as 0.
                compared = Integer.compare(
                        Integer.parseInt("0" + (i < installedParts.length ? installedParts[i] : "").replaceAll("[^0-9]", "")),
                        Integer.parseInt("0" + (i < storeParts.length ? storeParts[i] : "").replaceAll("[^0-9]", "")));
            }

            //バージョン情報を整数に変換してアップデートの要否をチェック
            if(compared < 0){

                //Android端末にインストールされているアプリバージョンが、最新バージョンより小さい場合です。
                alertForceUpdate = new AlertDialog.Builder( this ).create();
                alertForceUpdate.setTitle( "");
                alertForceUpdate.setMessage( "最新バージョンのアプリがあります。" );
                // OK clears the dialog field and the flag, so the next onResume may check again,
                // and then opens the store URL.
                alertForceUpdate.setButton( AlertDialog.BUTTON_POSITIVE, getString( R.string.button_ok ), new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        alertForceUpdate = null;
                        force_update = false;
                        Uri uriLink = Uri.parse(store_url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uriLink);
                        //二重起動の抑制
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        webView.getContext().startActivity(intent);
                    }
                } );
                // Not cancelable, so Back and outside taps cannot dismiss it; OK is the only way
                // out.
                alertForceUpdate.setCancelable(false);
                alertForceUpdate.show();
            }
        }
    }

    /**
     * WebViewに対して JavaScriptを実行する
     * @param execJS 実行したい JavaScriptの文字列
     */
    public void execJS( String execJS )
    {
        // On KitKat and later the script runs with no result callback; older versions load it as a
        // "javascript:" URL with no extra headers.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            webView.evaluateJavascript(execJS, null );
        }
        else
        {
            execJS = "javascript:" + execJS;
            webView.loadUrl(execJS, null );
        }
    }

    /* オーバーライド:onTrimMemory
    * 低メモリ状態の通知。
    * UIが非表示になった時は、ハンバーガーメニューをTopからの表示に戻す。
    */
    @Override
    public void onTrimMemory(int level) {
        // Only the UI-hidden level does anything: it resets the hamburger menu state and sets the
        // initial flag to "1", so the next onResume reloads the top page.
        switch (level) {
            case TRIM_MEMORY_UI_HIDDEN:
                //UIコンポーネントを開放する=ハンバーガーメニューのTopからに変更
                SharedData.setHamburgerTopTap(getApplicationContext(), false);
                SharedData.setInitialActivation(getApplicationContext(), "1");
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory(){

    }

    /**
     * IntentIntegratorのActivity遷移結果の受け取り
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // The reader type stored in SharedData, not the request code, decides how the scan is
        // handled; any type other than 1 or 2 does nothing.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        final String TAG = "MainActivity";

        // Type 1 sends the scanned text to StampAuthApi; its reply comes back through result or
        // apiFail.
        if( SharedData.getReaderType(getApplicationContext() ) == 1 )
        {
            //スキャン後の処理
            if (scanResult != null) {
                //resultContentsがnullの場合がおこる
                if (scanResult.getContents() == null) {
                    Log.d(TAG, "Cancelled scan");
                } else {
                    String authCode = scanResult.getContents();

                    boolean errorFlag = false;

                    // getContents is non-null here, so this catches only an empty string.
                    if (TextUtils.isEmpty(authCode)) {
                        errorFlag = true;
                    }

                    // 終了判定
                    if (errorFlag) {
                        Toast.makeText(this, getString(R.string.msg_auth_code_empty_qrcode), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if( rq == null )
                    {
                        rq = Volley.newRequestQueue( getApplicationContext() );
                    }
                    StampAuthApi api = new StampAuthApi( this, rq, shopId );
                    // The code is percent-encoded before it goes to the API, and the reader type
                    // is reset to 0 only after a scan has been passed on.
                    api.load( Uri.encode(authCode) );
                    SharedData.setReaderType(getApplicationContext(), 0);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }

        }
        else if( SharedData.getReaderType(getApplicationContext() ) == 2 )
        {
            //スキャン後の処理
            if (scanResult != null) {
                //resultContentsがnullの場合がおこる
                if (scanResult.getContents() == null) {
                    Log.d(TAG, "Cancelled scan");
                } else {
                    // Type 2 needs both the content and the format name; either one empty shows
                    // the barcode toast and keeps the reader type.
                    String barcode = scanResult.getContents();
                    String barcode_type = scanResult.getFormatName();
                    Log.i( "barcode", Uri.decode( barcode ) );
                    Log.i( "barcode_type", Uri.decode( barcode_type ) );
                    boolean errorFlag = false;

                    if( TextUtils.isEmpty( barcode ) )
                    {
                        errorFlag = true;
                    }

                    // 終了判定
                    if( errorFlag || TextUtils.isEmpty( barcode_type ))
                    {
                        Toast.makeText(this, getString(R.string.msg_auth_code_empty_barcode), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    PointBarcodeApi api = new PointBarcodeApi( this, rq, shopId );
                    // Both values are percent-decoded before they go to PointBarcodeApi.
                    api.load( Uri.decode(barcode), Uri.decode(barcode_type) );

                    SharedData.setReaderType(getApplicationContext(), 0);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * ポイントバーコード結果を受け取ってWebViewを再読み込み
     */
    public void barcode_result( ) {
        // Called by the barcode API so that the top page shows the updated points.
        webView.reload();
    }

    /**
     * "000" stores the stamp counts and completion flag and opens the stamp screen; other codes
     * are mapped to messages, and an unlisted code keeps the generic error text.
     */
    public void result(String code, Integer stamp_count, Integer stamp_limit, Boolean compFlg)
    {
        if ("000".equals(code))
        {
            SharedData.setStamped(this, true);
            SharedData.setStampTotal(this, stamp_count);
            SharedData.setStampRemain(this, stamp_limit);
            SharedData.setStampCompFlg(this, compFlg);

            SharedData.setStampGet(this, true);
            getStampPage();

        }
        else
        {
            String msg = "認証中にエラーが発生しました。";
            if ("401".equals(code))
            {
                msg = getString(R.string.msg_auth_code_valid);
            }
            else if ("403".equals(code))
            {
                msg = getString(R.string.msg_error_stamp_not_double);
            }
            else if ("501".equals(code))
            {
                msg = getString(R.string.msg_auth_code_end);
            }
            // 時間による制限
            else if ("601".equals(code))
            {
                msg = getString(R.string.msg_error_auth_lock);
            }
            else if ("602".equals(code))
            {
                msg = getString(R.string.msg_error_auth_24hour_lock);
            }

            //エラー表示
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG );
            // The instance initializer wraps the toast's view in this layout, so its detach
            // callback clears isToast once the toast leaves the screen.
            FrameLayout toastLayout = new FrameLayout( MenuActivity.this )
            {
                {
                    addView( toast.getView() );
                    toast.setView( this );
                }

                @Override
                public void onDetachedFromWindow()
                {
                    super.onDetachedFromWindow();
                    isToast = false;
                }
            };

            // While an earlier error toast is still visible, a new one is dropped instead of
            // queued.
            if( !isToast && msg != null)
            {
                toast.show();
                isToast = true;
            }

        }

    }

    /**
     * スタンプ獲得ページへ移動する
     */
    public void getStampPage()
    {

        // Opens MainActivity on the stamp action; result calls this after a successful stamp.
        Intent intent = new Intent( this, MainActivity.class );
        intent.putExtra( "ACTION", "ACTION_STAMP");
        //二重起動の抑制
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity( intent );

    }

    /**
     * Shows StampNgFragment with a message asking the user to scan the QR code again; the fragment
     * is added with an empty tag.
     */
    public void apiFail(){

        // ダイアログを出す
        Bundle args = new Bundle();
        args.putString("message", "通信に失敗しました。再度QRコードを読み取ってください");
        DialogFragment stampResultNGFragment = new StampNgFragment();
        FragmentManager fm = getSupportFragmentManager();
        stampResultNGFragment.setArguments(args);
        stampResultNGFragment.show(fm, "");
    }
}

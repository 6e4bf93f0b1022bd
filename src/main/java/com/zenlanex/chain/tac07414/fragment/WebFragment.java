/*
 * Hosts a WebView that loads the URL passed in its arguments and turns navigations carrying custom
 * markers (profile:, branchshop:, favoriteadd:, restore:, setting: and others) into native
 * actions. These actions launch activities, show dialogs, call the service APIs through Volley or
 * HttpUtils, and store flags in SharedData. After each page finishes, the fragment sets the
 * activity title and the back-to-top flag. Once the use-setting page has been recorded, it also
 * injects JavaScript that mirrors the stored location and push switches into the page.
 * shouldOverrideUrlLoading tests the markers in a fixed order and acts on the first match.
 * createView must run before getWebView or execJS, because webView stays null until then.
 */
package com.zenlanex.chain.tac07414.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zenlanex.chain.tac07414.AbstractFragment;
import com.zenlanex.chain.tac07414.ActivityUtils;
import com.zenlanex.chain.tac07414.CustomRequest;
import com.zenlanex.chain.tac07414.Hamburger;
import com.zenlanex.chain.tac07414.MainActivity;
import com.zenlanex.chain.tac07414.MenuActivity;
import com.zenlanex.chain.tac07414.MyVolley;
import com.zenlanex.chain.tac07414.ProfileActivity;
import com.zenlanex.chain.tac07414.R;
import com.zenlanex.chain.tac07414.WebViewActivity;
import com.zenlanex.chain.tac07414.common.DeployUtil;
import com.zenlanex.chain.tac07414.common.NotificationsUtils;
import com.zenlanex.chain.tac07414.common.SharedData;
import com.zenlanex.chain.tac07414.common.StringUtil;
import com.zenlanex.chain.tac07414.util.HttpUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WebFragment extends AbstractFragment {

    /**
     * Argument key under which the caller puts the start URL. createView reads it through
     * getArguments(), so the fragment must be given an arguments bundle before its view is
     * created.
     */
    public static final String URL = "url";

    /**
     * Created lazily by sendSetting on first use and reused by later calls; the profile and
     * favorite requests build their own short-lived queues instead.
     */
    private RequestQueue rq = null;
    private WebView webView = null;
    private LinearLayout parent = null;

    private String url = null;

    // プロフィール項目
    private String nameTitle = "お名前";
    /**
     * These labels and nameTitle above are defaults sent to ProfileActivity. A profile response
     * with status "000" overwrites them, and being fields, the new values persist for later
     * profile taps even if a later request fails.
     */
    private String kanaTitle = "お名前(カナ)";
    private String birthdayTitle = "お誕生日";

    /**
     * Tag used to look up an already-shown restore dialog, so that repeated "restore:" taps open
     * only one.
     */
    private static final String DIALOG_TAG = "dialog";
    /**
     * Query parameter name that holds the member ID in a "restore-do:" URL.
     */
    private static final String USER_ID   = "user_id";
    /**
     * Name under which the restore PIN is sent to the login-code API.
     */
    private static final String PARAM_CODE = "exchange_code";


    /**
     * Request code passed to ActivityCompat.requestPermissions with the activity, so the result is
     * delivered to the activity's permission callback with this code.
     */
    static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1; // ACCESS_FINE_LOCATION のパーミッション取得時に利用

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * JavaScript must stay enabled: execJS and the switch script injected in onPageFinished depend
     * on it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        Bundle extraArguments = getArguments();
        url = extraArguments.getString(URL);

        parent = (LinearLayout) inflater.inflate(R.layout.webview, container, false);

        webView = (WebView) parent.findViewById(R.id.webView);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new MainShopViewClient());

        // WebViewの設定
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setSaveFormData(true);
        // The same user-agent string is also sent as the "ua" parameter to the APIs below, so the
        // server sees one identity for page loads and API calls.
        webView.getSettings().setUserAgentString(SharedData.getUA(getActivity()));

        // The wide viewport honours the page's viewport meta tag. Pinch zoom uses the built-in
        // controls, with the on-screen zoom buttons hidden.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // A missing URL argument leaves the WebView blank rather than failing.
        if (url != null)
            webView.loadUrl(url);

        return parent;
    }

    /**
     * Returns null until createView has run.
     */
    public WebView getWebView(){
        return webView;
    }

    private static boolean isServiceUrl(String url) {
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "app-host.example".equalsIgnoreCase(uri.getHost());
    }

    /**
     * プッシュ通知とサウンドのオンオフを送信する。
     */
    private void sendSetting() {
        // Positional placeholders are filled in order: %1$s the UUID, %2$s the URL-encoded user
        // agent, %3$s the push flag and %4$s the sound flag, each as "1" or "0". For example, push
        // on and sound off gives pf=1 and sf=0.
        String apiUrl = "https://service.example/api/user/setting?key=YOUR_API_KEY&uid="
                + "%1$s&ua=%2$s&pf=%3$s&&sf=%4$s";
        apiUrl = String.format(apiUrl, SharedData.getUUID(getContext()),
                StringUtil.url2encode(SharedData.getUA(getContext())),
                (SharedData.getPush(getContext()) ? "1" : "0"),
                (SharedData.getSound(getContext()) ? "1" : "0")
        );
        DeployUtil.debugLog(getContext(), "API_URL_SETTING", apiUrl);

        // The queue is built only once per fragment instance and then shared by every later
        // sendSetting call.
        if(rq == null)
            rq = Volley.newRequestQueue(getContext());

        // Passing a null JSON body makes Volley issue a GET, so all data travels in the query
        // string built above.
        JsonObjectRequest jRequest = new JsonObjectRequest(apiUrl,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        try {
                            // A missing statusCode throws JSONException, which the catch below
                            // swallows, so no toast appears.
                            String stateCode = json.getString("statusCode");
                            // ステータス801でメッセージがあれば表示
                            if ("801".equals(stateCode)){
                                if (json.has("message"))
                                    Toast.makeText(getContext(),
                                            json.getString("message"),
                                            Toast.LENGTH_SHORT).show();
                            }
                            // Throwing is used only to skip the success toast; the empty catch
                            // ends the handler for any status other than "000".
                            if (!"000".equals(stateCode)){
                                throw new Exception();
                            }
                            // 設定保存に成功した場合
                            Toast.makeText(getContext(),
                                    getContext().getString(R.string.msg_regist_complete),
                                    Toast.LENGTH_SHORT ).show();

                        } catch (Exception e) {
                            // jsonからのデータ取得ミス
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Error
            }
        });
        rq.add(jRequest);
    }

    /**
     * WebViewでJavaScriptを実行する。
     */
    public void execJS(String js){
        // evaluateJavascript exists from API 19; older devices fall back to loading a
        // "javascript:" URL. The result callback is null, so any value the script returns is
        // discarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, null);
        }else{
            webView.loadUrl("javascript:"+js, null);
        }
    }

    /**
     * Handles page-finish bookkeeping and routes every navigation the page attempts through the
     * marker checks in shouldOverrideUrlLoading.
     */
    private class MainShopViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // finishProgress from the base class runs on every page finish, including pages loaded
            // by the WebView after a marker check falls through.
            finishProgress();

            // Exact string equality against the settings URL built from the shop ID and UUID. Any
            // extra parameter or different parameter order falls to the else branch, which uses
            // the page's own title.
            if (url != null && url.equals(String.format("https://app-host.example/sp/setting?sid=%1$s&uid=%2$s",
                                                        getActivity().getString(R.string.shop_main_id),
                                                        SharedData.getUUID(getActivity()) ))){
                getActivity().setTitle(Hamburger.getPageTitle(getContext(), url, webView.getTitle()));
            }else{
                getActivity().setTitle(webView.getTitle());
            }
            // The back-to-top flag is recomputed on every finished page from the URL, the shop ID
            // and the UUID.
            SharedData.setBackTop(getActivity(),
                    Hamburger.getBackTopFlg(getContext(),
                            url,
                            getActivity().getString(R.string.shop_main_id),
                            SharedData.getUUID(getActivity())
                    )
            );

            // Becomes true once a use-setting URL has been seen in shouldOverrideUrlLoading. From
            // then on, the script runs after every page load, not only on the settings page.
            if (SharedData.isUseSetting(getActivity())) {
                // 設定画面にJavaScriptを実行してスイッチの反映
                String js = "";
                js += "var elocation    = document.getElementById( 'location' ) ;";
                js += "var notification = document.getElementById( 'notification' ) ;";
                // The placeholders are replaced by bare true/false literals, so the script sees
                // booleans. For example, location on and push off gives if(true) for the location
                // switch and if(false) for the notification switch, which leaves class 'tgl
                // active' and 'tgl'. Any literal percent sign added to this script must be written
                // %% because of String.format.
                js += "if(%1$s)";
                js += " elocation.setAttribute('class', 'tgl active');";
                js += "else";
                js += " elocation.setAttribute('class', 'tgl');";
                js += "if(%2$s)";
                js += " notification.setAttribute('class', 'tgl active');";
                js += "else";
                js += " notification.setAttribute('class', 'tgl');";

                // オンオフ状態を画面に反映
                boolean isLocationUseSetting     = SharedData.getLocation(getActivity());
                // The notification switch mirrors the push flag, not the sound flag.
                boolean isNotificationUseSetting = SharedData.getPush(getActivity());

                String locationStr     = isLocationUseSetting     ? "true" : "false";
                String notificationStr = isNotificationUseSetting ? "true" : "false";

                js = String.format(js, locationStr, notificationStr);

                execJS(js);
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);


        }

        /**
         * Markers are matched with contains, anywhere in the URL, and in this order, so a URL
         * holding several markers is handled by the first one tested. A mailto: string inside a
         * query parameter, for example, still opens the mail app. Each return path in this method
         * returns true. URLs that fall through are loaded explicitly by view.loadUrl at the end.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // プロフィール画面へ
            boolean profile = url.contains("profile:");
            if (profile) {
                // One queue for this one request, stopped once it has answered.
                final RequestQueue queue = MyVolley.newRequestQueue(getActivity());

                // Sent as POST form fields; the API key comes from string resources rather than
                // being built into the URL.
                Map<String, String> params = new HashMap<>();
                params.put("key", getString(R.string.api_key));
                params.put("uid", SharedData.getUUID(getActivity()));
                params.put("ua", SharedData.getUA(getActivity()));
                params.put("msid", getActivity().getString(R.string.shop_main_id));

                queue.add(new CustomRequest(
                        Request.Method.POST,
                        "https://service.example/api/shop/getprofileitemname",
                        params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Stopping first releases this one-off queue regardless of how the
                                // response is parsed.
                                queue.stop();
                                try {
                                    // Only status "000" updates the labels. If the names object is
                                    // missing a key, the earlier assignments stick. For example, a
                                    // response with name but no kana updates nameTitle and keeps
                                    // the old kanaTitle and birthdayTitle.
                                    if (response.getString("statusCode").equals("000")) {
                                        JSONObject jsonNames = response.getJSONObject("names");
                                        nameTitle     = jsonNames.getString("name");     // 名前のAPIデータ
                                        kanaTitle     = jsonNames.getString("kana");     // カナのAPIデータ
                                        birthdayTitle = jsonNames.getString("birthday"); // 誕生日のAPIデータ
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Reached after both a successful and a malformed response, so a
                                // profile tap always ends on ProfileActivity. SINGLE_TOP reuses
                                // that activity if it is already on top.
                                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                                intent.putExtra("shopId",  getActivity().getString(R.string.shop_main_id));
                                intent.putExtra("name",    nameTitle);
                                intent.putExtra("kana",    kanaTitle);
                                intent.putExtra("birthday", birthdayTitle);
                                intent.putExtra("shopId",  getActivity().getString(R.string.shop_main_id));

                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                getActivity().startActivity(intent);
                            }

                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        Intent intent = new Intent(getActivity(), ProfileActivity.class);
                        intent.putExtra("shopId", getActivity().getString(R.string.shop_main_id));
                        intent.putExtra("name", nameTitle);
                        intent.putExtra("kana", kanaTitle);
                        intent.putExtra("birthday", birthdayTitle);
                        intent.putExtra("shopId", getActivity().getString(R.string.shop_main_id));

                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        getActivity().startActivity(intent);

                    }
                }));
                // The request runs asynchronously. The method returns true at once, and
                // ProfileActivity opens later from a listener.
                queue.start();

                return profile;
            }

            // 店舗一覧
            boolean branchShop = url.contains("branchshop:");
            if (branchShop) {

                // The shop_id query parameter is passed through as is; if it is absent, the extra
                // is null.
                Uri uri = Uri.parse(url);

                // --- get parameters.
                String shopId = uri.getQueryParameter("shop_id");

                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // --- Put the shop ID.
                intent.putExtra("shop_id",shopId);
                intent.putExtra("model_type","chain");

                // Request code 1 routes the returned result to this fragment's onActivityResult.
                startActivityForResult(intent, 1);

                return branchShop;
            }

            // お気に入り
            boolean favo = url.contains("favoriteadd:");
            if (favo) {
                // An act value of "1" means the shop is already a favorite, so the dialog offers
                // removal and sends act=delete. Any other value offers adding and sends act=add.
                // Only the title differs; the message text is the same.
                Uri uri = Uri.parse(url);

                // --- get parameters.
                final String branchShopId = uri.getQueryParameter("shop_id");
                final String state = uri.getQueryParameter("act");

                // --- Is there a favorite?
                String title = "";
                String msg   = "";
                if(state.equals("1")) {

                    title = getString(R.string.release_regist_title);
                    msg   = getString(R.string.message_question);

                }else {

                    title = getString(R.string.favorite_regist_title);
                    msg   = getString(R.string.message_question);
                }

                // --- main.
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            // The API call is made only after the user confirms; cancel does
                            // nothing, and the original navigation is already suppressed.
                            public void onClick(DialogInterface dialog, int which) {

                                // --- Request.
                                Map<String, String> params = new HashMap<>();
                                params.put("key", getString(R.string.api_key) );
                                params.put("uid", SharedData.getUUID(getActivity()) );
                                params.put("ua", SharedData.getUA(getActivity()) );
                                params.put("sid", branchShopId);

                                if(state.equals("1")) {

                                    params.put("act", "delete");
                                }else {

                                    params.put("act", "add");
                                }

                                // A fresh queue serves only this request and is stopped from both
                                // listeners.
                                final RequestQueue queue = MyVolley.newRequestQueue(getActivity());
                                queue.add(new CustomRequest(
                                        Request.Method.POST,
                                        "https://service.example/api/favorite",
                                        params,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                // this one request's queue is done
                                                queue.stop();
                                                try {
                                                    if( response.getString("statusCode") != null &&
                                                            response.getString("statusCode").equals("000") ) {
                                                        // Reloading on success lets the page redraw with the
                                                        // new favorite state; failures leave the page
                                                        // unchanged.
                                                        webView.reload();
                                                    }

                                                } catch (JSONException e) {
                                                }
                                            }
                                        }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        queue.stop();
                                    }
                                }));

                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();

                return favo;
            }

            // 復元画面へ
            boolean restore = url.contains("restore:");
            if (restore) {
                // The restore dialog receives the main shop ID. It is shown only when no fragment
                // with DIALOG_TAG exists yet.
                DataRestoreDialogFragment newFragment = new DataRestoreDialogFragment();
                Bundle arg = new Bundle();
                arg.putString("shopId", getString(R.string.shop_main_id));
                newFragment.setArguments(arg);
                FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                if (mFragmentManager.findFragmentByTag(DIALOG_TAG) == null) {
                    newFragment.show(mFragmentManager, DIALOG_TAG);
                }

                return restore;
            }


            // メール
            boolean mailto = url.contains("mailto:");
            if (mailto) {
                Uri uri = Uri.parse(url);
                // The whole marker URL becomes the SENDTO data, so recipient and query fields are
                // handed to the mail app. It is started from the WebView's context.
                Intent i = new Intent(Intent.ACTION_SENDTO,uri);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                view.getContext().startActivity(i);

                return mailto;
            }

            // メインショップページを開く
            boolean shop = url.contains("shoppage:");
            // Only a non-empty shop_id opens the shop page. An empty or missing one still returns
            // true, so the marker URL is neither loaded nor acted on.
            if (shop) {
                Uri uri = Uri.parse(url);

                String shop_id = uri.getQueryParameter("shop_id");

                if(!TextUtils.isEmpty(shop_id)){
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("shop_id",shop_id);
                    intent.putExtra("model_type","chain");
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                return shop;
            }

            // イベント詳細
            boolean calDetail = url.startsWith("https://app-host.example/sp/event/detail?");
            if(calDetail){
                if(MainActivity.calendar_flg){
                    MainActivity.calendarDetail_flg = calDetail;
                }
            }else{

                // 設定画面の制御
                boolean setting = url.contains("setting:");
                if (setting) {
                    // A "notification" key stores the push flag from value "1", sends the
                    // settings, and warns when push is turned on while notifications are disabled
                    // on the device. A "location" key stores the flag and may request permission.
                    // Any other key is treated as an SNS share target.
                    Uri uri = Uri.parse(url);

                    // --- settingの値を取得.
                    String keyValue = uri.getQueryParameter("value");

                    //key（通知か位置情報か）を確認
                    String keyStr = uri.getQueryParameter("key");
                    // プッシュ通知か
                    if (keyStr.equals("notification")) {
                        // プッシュ通知設定保存
                        SharedData.setPush(getActivity(),
                                keyValue.equals("1"));
                        // 保存した設定を送信
                        sendSetting();

                        // １になって端末設定でオフの場合
                        if(keyValue.equals("1") && !NotificationsUtils.isNotificationEnabled(getContext())){
                            // push通知が設定されいない場合ダイアログを表示する
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("プッシュ通知")
                                    .setMessage("プッシュ通知を受け取るためには、お使いのデバイスの設定で" + getActivity().getString(R.string.app_name) +"通知をオンにする必要があります。")
                                    .setPositiveButton("OK", null)
                                    .show();
                        }

                    } else if (keyStr.equals("location")) {
                        // The flag is saved before and regardless of the permission outcome.
                        // Permission is requested only when turning on and not already granted.
                        boolean locationFlag = keyValue.equals("1");
                        // 位置情報利用フラグ設定保存
                        SharedData.setLocation(getActivity(),
                                keyValue.equals("1"));

                        // trueの場合
                        if(locationFlag){
                            // 位置情報を取得許可
                            if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                // 位置情報の利用許可を求める
                                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                            }
                        }

                    } else {
                        // The share text is "[app name]" followed by the share message and the
                        // download URL for the main shop.
                        String url_shop = null;

                        String shareMsgShop = getString(R.string.msg_share);

                        url_shop = String.format("https://service.example/app/download?sid=%1$s", getActivity().getString(R.string.shop_main_id));

                        // 本文の作成。
                        String msg_ = "[" +  getString(R.string.app_name) + "]";
                        String msg = msg_ + shareMsgShop + url_shop;

                        String url_encode = "";
                        try {
                            // A URL-encoded copy of the message is made for share targets that
                            // need it; URLEncoder turns spaces into '+'. If encoding throws,
                            // url_encode stays empty.
                            url_encode = URLEncoder.encode(msg, "utf-8");
                        }
                        catch ( Exception e ) {
                            Log.e( "catch Exception" , "When URLEncoder msg. " + e.toString() );
                        }
                        // The title is the app name followed by the fixed official-app suffix.
                        String title = String.format("%1$s公式アプリ", getString(R.string.app_name));

                        // --- SNS.
                        ActivityUtils utils = new ActivityUtils();
                        // keyStr tells shareSns which service to share to, along with the plain
                        // and encoded message.
                        utils.shareSns(keyStr, url_shop, title, msg, url_encode, getActivity());
                    }
                    // Every setting: URL is consumed here, whichever key it carried.
                    return setting;
                }

                // 端末入替
                boolean handover = url.contains("handover:");
                if (handover) {
                    // The handover page is loaded in the same WebView with UUID and shop ID,
                    // replacing the marker navigation.
                    webView.loadUrl(String.format("https://app-host.example/sp/setting/handover?uid=%1$s&sid=%2$s", SharedData.getUUID(getActivity()), getActivity().getString(R.string.shop_main_id)));

                    return handover;
                }
                // アプリ利用設定画面
                boolean use_setting = isServiceUrl(url) && url.matches(".*/sp/setting/use-setting[/]?\\?.*");
                if (use_setting) {
                    // 利用設定画面を表示したことを保存
                    SharedData.setUseSetting(getContext(), use_setting);
                } else {
                    // 利用規約
                    boolean rule = url.contains("rule:");
                    if (rule) {
                        // The rule dialog receives the main shop ID and is shown under an empty
                        // tag, with no lookup before show.
                        RuleDialogFragment dialog = new RuleDialogFragment();
                        Bundle arg = new Bundle();
                        arg.putString("shopId", getActivity().getString(R.string.shop_main_id));  // msidを渡す
                        dialog.setArguments(arg);
                        dialog.show(getActivity().getSupportFragmentManager(), "");

                        return rule;
                    } else {
                        // 復元実行
                        boolean restore_do = url.contains("restore-do:");
                        if (restore_do) {
                            // The checks collect one line per problem: empty member ID, empty PIN,
                            // and agree equal to the exact string "false". For example, an empty
                            // ID and PIN with agree=true give two lines ending in "\n". The
                            // pattern below then strips the final newline so the toast has no
                            // blank last line.
                            Uri uri = Uri.parse(url);

                            // --- get parameters.
                            String user_id = uri.getQueryParameter(USER_ID);
                            String code = uri.getQueryParameter("code");
                            String isAgree = uri.getQueryParameter("agree");

                            String message = "";

                            if (user_id.length() == 0) {
                                message = message + "会員IDを入力してください。\n";
                            }

                            if (code.length() == 0) {
                                message = message + "PINを入力してください。\n";
                            }

                            if (isAgree.equals("false")) {
                                message = message + "利用規約に同意するにチェックを入れてください。";
                            }

                            if (message.length() > 0) {
                                // 最後の\nを除去
                                final Pattern pattern = Pattern.compile("\n$");
                                message = pattern.matcher(message).replaceFirst("");
                                Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                                toast.show();
                            } else {
                                // ログインチェック用APIのURL
                                String apiUrl = String.format("https://service.example/api/user/logincode?key=YOUR_API_KEY&msid=%1$s&uid=%2$s&ua=%3$s", getActivity().getString(R.string.shop_main_id), SharedData.getUUID(getActivity()), StringUtil.url2encode(SharedData.getUA(getActivity())));

                                // ログインチェック
                                Log.i("api url", apiUrl);

                                RequestParams params = new RequestParams();

                                params.add("user_id", user_id);
                                params.add(PARAM_CODE, code);

                                // On status "000" this shows a toast, opens MenuActivity, clears
                                // the startup flag and sets fromHamburger; any other status shows
                                // the wrong-ID/PIN toast. onFailure only logs.
                                HttpUtils.get(apiUrl, params, new JsonHttpResponseHandler() {
                                    //Jsonレスポンス
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonR) {
                                        Log.i("Post onResponse", jsonR.toString());

                                        try {
                                            //成功フラグ立て
                                            boolean success_flag = false;

                                            // get returns an Object, so this is true only when
                                            // statusCode is the string "000". A numeric 0 would
                                            // count as failure, and a missing key throws into the
                                            // catch.
                                            if (jsonR.get("statusCode").equals("000")) { // ステータス
                                                success_flag = true;
                                            }

                                            if (success_flag == true) {
                                                Toast toast = Toast.makeText(getActivity(), "アカウントを復元しました。", Toast.LENGTH_LONG);
                                                toast.show();

                                                Intent intent = new Intent(getActivity(), MenuActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                getActivity().startActivity(intent);

                                                // スタートアップフラグをオフ。fromHamburgerをオンに
                                                SharedData.setStartUp(getActivity(), false);
                                                // success_flag is always true at this point, so
                                                // fromHamburger is set to true.
                                                SharedData.setFromHamburger(getActivity(), success_flag);

                                            } else {
                                                Toast toast = Toast.makeText(getActivity(), "会員IDまたはPINが違います。", Toast.LENGTH_LONG);
                                                toast.show();
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.e("onResponse: ", e.getMessage());
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        Log.d("user login API:", "Post Error" + errorResponse);
                                    }
                                });
                            }
                            // Returns true both when validation fails and when the login request
                            // has been sent.
                            return restore_do;
                        }

                        // 復元キャンセル
                        boolean restore_cancel = url.contains("restore-cancel:");
                        if (restore_cancel) {
                            // Cancelling restore steps back in the WebView history, or closes the
                            // activity when there is no history.
                            if (webView.canGoBack()) {
                                webView.goBack();
                            } else {
                                getActivity().finish();
                            }

                            return restore_cancel;
                        }

                        // ブラウザ連携
                        boolean browser = url.contains("uplink-browser:");
                        if (browser) {
                            Log.d("debug", url);
                            Uri uri = Uri.parse(url);

                            String host = uri.getHost();
                            // With host "copy", the code parameter is placed on the clipboard both
                            // as primary clip and through setText. Other uplink-browser hosts fall
                            // through and load in the WebView.
                            if (host.equals("copy")) {
                                String code = uri.getQueryParameter("code");

                                ClipData clip = ClipData.newPlainText("Copied Text", code);

                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setPrimaryClip(clip);
                                clipboard.setText(code);

                                Log.d("debug", uri.getQueryParameter("code"));
                                return browser;
                            }
                        } else {
                            // Any URL that is not https on the app host opens in an external app
                            // through ACTION_VIEW. Service URLs fall through and load in the
                            // WebView.
                            boolean uplink_app = isServiceUrl(url);
                            if (!uplink_app) {
                                // 外部のURLはブラウザで開く
                                Uri uri = Uri.parse(url);
                                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(i);

                                return true;
                            }

                            url.contains(String.format("https://app-host.example/sp/info/rule?sid=%1$s", getActivity().getString(R.string.shop_main_id)));
                        }
                    }
                }
            }

            // WebView内で読み込む
            view.loadUrl(url);
            // The URL was loaded explicitly above, so returning true stops the WebView from
            // loading the same navigation a second time.
            return true;

        }
    }

}

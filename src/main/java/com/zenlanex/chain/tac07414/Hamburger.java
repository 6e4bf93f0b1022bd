/*
 * Builds the app's navigation drawer menu from menu JSON kept in SharedData and decides where the
 * back button should lead. cook() adds a fixed TOP item, then one item per JSON entry, each with a
 * listener that turns its "link_value" into an Intent for a screen, browser or other app.
 * getPageTitle matches a URL against each entry's "target" to pick a screen title. getBackTopFlg
 * records a back destination string through SharedData.setBackActivity, and backToActivity turns
 * such a string into a screen launch and clears it. The listeners and static methods share state
 * only through SharedData flags: back-top, tap-push-in-menu, initial activation and back activity.
 */
package com.zenlanex.chain.tac07414;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.zenlanex.chain.tac07414.common.SharedData;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ハンバーガーメニュークラス
 *
 */
public class Hamburger {

    /** メニュー */
    private Menu menu;

    /** コンテキスト */
    private Context context;

    /**
     * コンストラクタ
     *
     * @param activity アクティビティ
     * @param menu ハンバーガーメニュー
     */
    public Hamburger(Activity activity, Menu menu){

        // The application context outlives the activity, so the click listeners can still use it
        // later; because it is not an Activity context, every startActivity here sets
        // FLAG_ACTIVITY_NEW_TASK.
        this.context = activity.getApplicationContext();
        // cook() adds items to this caller-supplied Menu in place and returns the same object.
        this.menu = menu;

    }

    /**
     * ハンバーガーメニューをつくる
     *
     * @return ハンバーガーメニュー
     */
    public Menu cook() {

        // メニュー内容を取得(JSON)
        JSONArray menuJsonArray = new JSONArray();
        // If the stored JSON is missing or unparseable, the array stays empty and the menu ends up
        // with only the TOP item.
        try {
            menuJsonArray = new JSONArray(SharedData.getMenuJson(context));
        } catch (Exception e) {
            Log.e("catch Exception","When getting menu data for Hamburger. " + e.toString());
        }

        // [TOP]
        this.menu.add(0, 0, 0, "TOP")
            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Every TOP tap stores "0", but the first one overwrites it with "" below, so
                // initial activation reads "" after the first tap and "0" after later taps.
                SharedData.setInitialActivation(context, "0");

                // TOPへ戻る
                Intent intent = new Intent(context,
                    MenuActivity.class);

                // メニューからTOPのタップが、初回かどうか
                if (SharedData.getHamburgerTopTap(context) == false) {
                    // 初回の場合
                    // メニューを初めてタップしたことを格納とともに、
                    // 初回アプリ起動フラグを空にする
                    SharedData.setHamburgerTopTap(context, true);

                    SharedData.setInitialActivation(context, "");
                }

                // NEW_TASK is required when starting from the application context; SINGLE_TOP
                // reuses a MenuActivity already on top instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        + Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);

                // 戻るボタン対応
                // メニューからの遷移フラグをtrueに
                SharedData.setFromHamburger(context, true);

                // 戻るボタン押下時残すページ情報リセット
                SharedData.setBackTop(context, false);

                // Returning false does not consume the click, so the menu's normal handling of the
                // item still runs.
                return false;
            }
        });

        // [TOP]文字色白設定
        MenuItem menuTop = this.menu.getItem(0);
        // TOP sits at index 0 only because it is the first item added, which assumes the menu was
        // empty when cook() was called.
        SpannableString spanTitle = new SpannableString("TOP");
        spanTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanTitle.length(), 0);
        menuTop.setTitle(spanTitle);

        // メニュー数分回す
        for (int i = 0; i < menuJsonArray.length(); i++) {
            // Each entry has its own try, so an entry that is not an object or lacks "title" is
            // logged and skipped while later entries are still added.
            try {

                // 現在のメニューを取得
                final JSONObject menuItem = (JSONObject) menuJsonArray.get(i);

                // メニューアイテムのクリックイベントを設定
                MenuItem.OnMenuItemClickListener onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
                    // The listener captures this entry's JSONObject and reads "link_value" at tap
                    // time, not when the menu is built.
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // メインアクティビティへ遷移
                        Intent intent = new Intent(context, MainActivity.class);

                        // Any exception while resolving the link is logged, and the MainActivity
                        // intent built so far is still started below. If it fails before a branch
                        // runs, that intent has no ACTION extra.
                        try {

                            // Markers are found with contains() and tested in order, so the first
                            // marker appearing anywhere in the string decides the target; the
                            // chain never checks where in the string it appears.
                            String link = menuItem.getString("link_value");
                            // A marker followed directly by its query ("top-menu-event:?page_id=5")
                            // is read as "top-menu-event://?page_id=5", so its parameters can be read.
                            Uri uri = Uri.parse(link.replace(":?", "://?"));

                            // ショップ検索機能にリンクする場合
                            if (link.contains("top-menu-shop:")) {
                                intent.putExtra("ACTION", "ACTION_SHOP_SEARCH");
                            // メニュー機能にリンクする場合
                            } else if (link.contains("top-menu-menu:")) {
                                intent.putExtra("ACTION", "ACTION_MENU");
                            // スタンプ機能にリンクする場合
                            } else if (link.contains("top-menu-stamp:")) {
                                // インテントをスタンプ一覧でも・スタンプ詳細でもなく、スタンプTOPに向ける
                                SharedData.setStampSeq(context, "");
                                intent.putExtra("ACTION", "ACTION_STAMP");
                            // ポイント機能にリンクする場合
                            } else if (link.contains("top-menu-point:")) {
                                intent.putExtra("ACTION", "ACTION_POINT");
                            // イベント機能にリンクする場合
                            // カレンダーか詳細かで場合分け
                            } else if (link.contains("top-menu-event:")) {
                                if(link.equals("top-menu-event:")) {
                                    intent.putExtra("ACTION", "ACTION_CALENDAR");
                                } else {
                                    // When the link has no page_id parameter, getQueryParameter
                                    // returns null and the detail screen receives a null page id.
                                    String id = uri.getQueryParameter("page_id");
                                    intent.putExtra("ACTION", "ACTION_EVENT_DETAIL");
                                    intent.putExtra("ACTION_PAGE_ID", id);
                                }
                            // ムービー機能にリンクする場合
                            } else if (link.contains("top-menu-movie:")) {
                                intent.putExtra("ACTION", "ACTION_MOVIE");
                            // お知らせ機能にリンクする場合
                            } else if (link.contains("top-menu-push:")) {
                        	// メニューからお知らせをタップしたフラグをオン
                                SharedData.setTapPushInMenu(context, true);

                                intent.putExtra("ACTION", "ACTION_NEWS");
                            // インフォメーション機能にリンクする場合
                            } else if (link.contains("top-menu-info:")) {
                                intent.putExtra("ACTION", "ACTION_INFORMATION");

                            // トーク機能にリンクする場合
                            } else if (link.contains("top-menu-talk:")) {
                                // Talk replaces the MainActivity intent entirely, so no ACTION
                                // extra is set; the talk, shop id and shop name come from values
                                // stored in SharedData.
                                intent = new Intent(context
                                    , TalkTimelineActivity.class);
                                intent.putExtra("talk_id"
                                    , SharedData.getTalkId(context));
                                intent.putExtra("shop_id"
                                    , SharedData.getTalkShopId(context));
                                intent.putExtra("shop_name"
                                    , SharedData.getTalkShopName(context));

                                // 戻るボタン処理(TOPへ戻る場合のトークタイムライン)
                                intent.putExtra("SHOW_TOP", "0");
                                // トークのDB登録表示ステータスを格納(TOPから：初期値)
                                SharedData.setTalkShowTop(context, "0");

                            // クーポン機能にリンクする場合
                            // クーポン一覧か詳細かで場合分け
                            } else if (link.contains("top-menu-coupon:")) {
                                // Clearing the flag here means a later notification list page is
                                // treated as coming from a notification, not from the menu, in
                                // getBackTopFlg.
                                SharedData.setTapPushInMenu(context, false);

                                // The exact/with-query split works as it does for events:
                                // "top-menu-coupon:" opens the list and
                                // "top-menu-coupon:?page_id=7" opens coupon detail 7.
                                if(link.equals("top-menu-coupon:")) {
                                    intent.putExtra("ACTION", "ACTION_COUPON");
                                } else {
                                    String id = uri.getQueryParameter("page_id");
                                    intent.putExtra("ACTION", "ACTION_COUPON_DETAIL");
                                    intent.putExtra("ACTION_PAGE_ID", id);
                                }

                            // 予約機能にリンクする場合
                            } else if (link.contains("top-menu-booking:")) {
                                intent.putExtra("ACTION", "ACTION_BOOKING");
                            // フォト機能にリンクする場合
                            } else if (link.contains("top-menu-photo:")) {
                                intent.putExtra("ACTION", "ACTION_PHOTO");
                            // メイン機能にリンクする場合
                            } else if (link.contains("top-menu-main:")) {
                                intent.putExtra("ACTION", "ACTION_MAIN");
                                    // "page" is sent alongside the ACTION only for the main link.
                                    intent.putExtra("page", "group");
                            // リンクにリンクする場合
                            } else if (link.contains("link:")) {
                                uri = Uri.parse(uri
                                    .getQueryParameter("page_id"));
                                intent = new Intent(Intent.ACTION_VIEW, uri);

                            // アプリ内ブラウザまたは外部ブラウザにリンクする場合
                            } else if (link.contains("uplink-browser:")) {
                                // The type, url and title all come from the rewritten link's query
                                // string.
                                final String type = uri.getQueryParameter("type");
                                final String url = uri.getQueryParameter("url");
                                final String title = uri.getQueryParameter("title");

                                // Only a type of "inner" (any case) opens the in-app web view; any
                                // other type, including a missing one, opens the url in an
                                // external viewer.
                                if ("inner".equalsIgnoreCase(type)) {
                                    intent = new Intent(context,
                                            InnerWebViewActivity.class);
                                    intent.putExtra("shop_id",
                                            context.getString(R.string.shop_main_id));
                                    intent.putExtra("couponland_url", url);
                                    intent.putExtra("browser_title", title);
                                } else {
                                    uri = Uri.parse(url);
                                    intent = new Intent(Intent.ACTION_VIEW, uri);
                                }

                            // 他アプリへのリンク(未インストールの場合はストアへ)
                            } else if (link.contains("top-menu-guide:")) {
                                uri = Uri.parse(link.replace(":?", "://?"));
                                final String appPkgName = uri.getQueryParameter("package");
                                // getLaunchIntentForPackage returns null when the package has no
                                // launchable activity (for example when it is not installed), and
                                // the store page is opened instead.
                                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(appPkgName);
                                if (launchIntent != null) {
                                    intent = launchIntent;
                                } else {
                                    uri = Uri.parse(String.format("http://play.google.com/store/apps/details?id=%1$s", appPkgName));
                                    intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                }

                            // 紹介コードに飛ばす設定
                            } else if (link.contains("top-menu-introduce:")) {
                                intent.putExtra("ACTION", "ACTION_INTRODUCE");
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // 無指定の場合
                            } else {
                            	// Links naming no marker open in an external viewer as parsed.
                            	// Backend links are instead rebuilt from the shop id, the device
                            	// UUID and the initial activation value, so any query the original
                            	// link carried is discarded.
                            	if (!link.contains("https://app-backend.example")) {
                            		// ブラウザ上に遷移する
                                    intent = new Intent(Intent.ACTION_VIEW, uri);
                            	} else {
                            		String sid = context.getString(R.string.shop_main_id);
                                    String uid = SharedData.getUUID(context);
                                    String initialActivation = SharedData.getInitialActivation(context);

                                    // isInitialAccess carries the value the TOP item maintains: ""
                                    // after the first TOP tap and "0" after later ones.
                                    link = String.format("https://app-backend.example/sp/top-menu?sid=%1$s&uid=%2$s&isInitialAccess=%3$s", sid, uid, initialActivation);
                                    uri = Uri.parse(link);
                                    intent = new Intent(Intent.ACTION_VIEW, uri);
                            	}
                            }
                        } catch (Exception e) {
                            Log.e("catch Exception","When making each menu item. " + e.toString());
                        }
                        // setFlags replaces all earlier flags, so every menu-item launch ends up
                        // with exactly NEW_TASK plus MULTIPLE_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                + Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        // Runs whether or not the link was resolved, so a tap always launches some
                        // activity.
                        context.startActivity(intent);

                        // 戻るボタン押下時残すページ情報リセット
                        SharedData.setBackTop(context, false);

                        // Returning false does not consume the click, as with the TOP item.
                        return false;
                    }
                };

                // マイメニューの内容を作成
                this.menu.add(0, i + 1, 0, menuItem.getString("title"))
                    .setOnMenuItemClickListener(onMenuItemClickListener);

                // 文字色白設定
                MenuItem addItem = this.menu.findItem(i + 1);
                // Ids are i + 1, so they never collide with TOP's id 0. An entry that fails leaves
                // its id unused, and later entries keep their own ids.
                SpannableString addTitle = new SpannableString(menuItem.getString("title"));
                addTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 0, addTitle.length(), 0);
                addItem.setTitle(addTitle);

            } catch (Exception e) {
                // A failure here can come from a non-object entry or a missing "title"; either way
                // the item is not added.
                Log.e("catch Exception","When making menu item. " + e.toString());
            }
        }

        // メニューを表示
        return this.menu;
    }

    /**
     * 遷移表示画面のタイトルを返す
     *
     * @param context
     *            コンテキスト
     * @param currentUrl
     *            現在閲覧中のURL
     * @param defaultTitle
     *            ハンバーガーメニューで該当リンクがなかった場合のタイトル文字
     *
     * @return タイトル
     */
    public static String getPageTitle(Context context, String currentUrl,
            String defaultTitle) {

        // 暫定タイトル
        String titlePage = "";

        // メニュー内容を取得(JSON)
        JSONArray menuJsonArray = new JSONArray();
        // With no stored or valid JSON the loop does nothing and defaultTitle is returned.
        try {
            menuJsonArray = new JSONArray(SharedData.getMenuJson(context));
        } catch (Exception e) {
            Log.e("catch Exception","When getting menu data for Hamburger. " + e.toString());
        }

        // hamburgerメニュー数繰り返す
        for (int i = 0; i < menuJsonArray.length(); i++) {
            try {

                // Entries that are not objects or lack "target" or "title" throw and are skipped
                // by the catch below.
                JSONObject menuItem = (JSONObject) menuJsonArray.get(i);

                // ハンバーガーのリンク書式(top-menu-xxx:)の場合、target名に変換
                if (Pattern.compile("^top-menu-.*:$").matcher(currentUrl).matches()) {
                    // Only a bare marker ending in a colon is converted, for example
                    // "top-menu-coupon:" becomes "coupon". After the first pass it no longer
                    // matches, so the conversion happens once, and "top-menu-event:?page_id=5" is
                    // left unchanged and must equal a target literally.
                    currentUrl = currentUrl.replace("top-menu-", "");
                    currentUrl = currentUrl.replace(":", "");
                }

                // マッチした場合
                if (currentUrl.equals(menuItem.getString("target"))) {
                    // The first entry whose target matches wins, even if a later entry has the
                    // same target.
                    titlePage = menuItem.getString("title");

                    // ループ終わり
                    break;
                }

            } catch (Exception e) {
                // A bad entry is logged and the search moves on to the next entry.
                Log.e("catch Exception","When getting menu title. " + e.toString());
            }

        }

        // 暫定タイトルが空の場合、渡したタイトル(ハンバーガーで定義内の対象リンクが存在しない場合など)
        if (titlePage.equals("")) {
            // A matching entry whose title is empty also falls back to defaultTitle, because only
            // the final string is checked.
            titlePage = defaultTitle;
        }

        return titlePage;
    }

    /**
     * 画面戻るボタンで、どの画面を残すかのフラグ設定
     *
     * @param context
     *            コンテキスト
     * @param currentUrl
     *            現在閲覧中のURL
     * @param titlePath
     *            ハンバーガーメニューのURL
     * @param title
     *            タイトル
     *
     * @return TOPへ戻る設定済み、またはお知らせリスト表示時はtrue
     */
    public static boolean getBackTopFlg(Context context, String currentUrl, String titlePath, String title) {

        // Stays false unless the back-to-top flag is already set or a notification list page was
        // reached other than from the menu.
        boolean isPush  = false;

        // 既にtopへ戻るボタンの挙動が設定されている。(ハンバーガーメニュー経由)
        if (SharedData.getBackTop(context)) {
            isPush = true;

        // 未設定の場合
        } else {
            // Branches are tested in order and only the first match runs. Stamp checks build the
            // URL with an empty seq, so contains() matches any seq for this user and shop. Point
            // detail toggles: if the destination is not already "point-top" it becomes
            // "point-top", and if it is, it is cleared. The notice/event check needs a "?" after
            // the path, for example ".../sp/notice/detail?id=3".
            String preTitle = SharedData.getReferer(context);

            // プッシュ通知経由で表示の場合
            if (currentUrl.matches(".*/sp/push-list[/]?\\?.*")
            // プッシュ通知経由で表示の場合、MenuからTAP / それ以外
                    && !SharedData.getTapPushInMenu(context)) {
                // 戻り先をメニューに設定
                SharedData.setBackActivity(context, "top-menu");

                // メニューからの遷移フラグをオフ
                SharedData.setFromHamburger(context, false);

                // The notification list matches only with a query, for example
                // ".../sp/push-list?x=1" or ".../sp/push-list/?x=1", and only when it was not
                // opened from the menu's notification item.
                isPush = true;

            // 「スタンプ履歴詳細画面」【ディープリンク】
            } else if (currentUrl
                    .contains(String
                            .format("https://app-service.example/sp/stamp/past?uid=%1$s&sid=%2$s&seq=%3$s",
                                    SharedData.getUUID(context),
                                    context.getString(R.string.shop_main_id), ""))) {

                // 「スタンプ履歴詳細画面からの遷移」フラグをオンにする遷移先に戻るため、遷移フラグを更新
                SharedData.setBackActivity(context, "stamp");

            // 「スタンプメモの登録・編集」【リンク】
            } else if (currentUrl
                    .contains(String
                            .format("https://app-service.example/sp/stamp/memo-regist?uid=%1$s&sid=%2$s&seq=%3$s",
                                    SharedData.getUUID(context),
                                    context.getString(R.string.shop_main_id), ""))) {
                // 「スタンプ履歴詳細画面からの遷移」フラグをオンにする遷移先に戻るため、遷移フラグを更新
                SharedData.setBackActivity(context, "stamp");

            // 「スタンプ申請完了・注釈画面」【リンク】
            } else if (currentUrl
                    .contains("https://app-service.example/sp/stamp/complete")) {
                // 「スタンプ申請完了画面からの遷移」フラグをオンにする遷移先に戻るため、遷移フラグを更新
                SharedData.setBackActivity(context, "stamp");

            // 直前がTOP・イベント以外からのイベント詳細、またはお知らせ詳細の場合
            } else if (
                (
                // TOP以外から遷移する場合で
                   !(preTitle.matches(".*/sp/top[/]?\\?.*") || preTitle.matches(".*/sp/event.*"))
                // イベント詳細ページの場合
                && currentUrl.matches(".*/sp/event/detail[/]?\\?.*")
                )
                // お知らせ詳細ページの場合
                || currentUrl.matches(".*/sp/notice/detail[/]?\\?.*")
            ) {
                // メニューからお知らせをタップしたフラグをオフ
                SharedData.setTapPushInMenu(context, false);

                // お知らせ一覧へ戻る
                SharedData.setBackActivity(context, "push-list");

            // 「ポイント詳細画面」から「ポイント概要詳細画面」へ
            } else if (currentUrl
                    .matches("https://app-service.example.*/sp/point/detail[/]?\\?.*")) {
                // すでに概要画面からの遷移ならば終了
                if (!SharedData.getBackActivity(context).equals("point-top")) {
                    // 「ポイント概要画面からの遷移」フラグをオンにする遷移先に戻るため、遷移フラグを更新
                    SharedData.setBackActivity(context, "point-top");
                } else {
                    // 遷移フラグを消去し、元の画面に戻す
                    SharedData.setBackActivity(context, "");
                }

            // 「ポイント概要画面」からの遷移
            } else if (currentUrl
                    .matches("https://app-service.example.*/sp/point/point[/]?\\?.*")) {
                // 「ポイント概要画面からの遷移」フラグをオンにする遷移先に戻るため、遷移フラグを更新
                SharedData.setBackActivity(context, "point-top");

            // 直前のページなしでトップ画面にアクセスした場合
            } else if (preTitle.equals("") && currentUrl.matches(".*/sp/top[/]?\\?.*")) {
                // 終了のため、「戻るなし」フラグをオン
                SharedData.setBackActivity(context, "finish");
            } else {
                // A URL matching no case clears the destination, so a value stored for an earlier
                // page is not reused.
                SharedData.setBackActivity(context, "");
            }
        }

        // The back destination is stored in SharedData rather than returned; only the back-to-top
        // or notification case is reported to the caller.
        return isPush;
    }

    /**
     * ハンバーガーメニューへ画面を戻る
     * @param context コンテキスト
     * @param link 画面フラグ
     * @return 戻る画面があればtrue
     */
    public static boolean backToActivity(Context context, String link) {

        // メインアクティビティへ遷移
        Intent intentMain = new Intent(context, MainActivity.class);
        // Only the "top-menu" case uses this intent; the other cases launch MainActivity with an
        // ACTION.
        Intent intentMenu = new Intent(context, MenuActivity.class);

        // 画面フラグ
        switch (link) {
        // Switching on a String throws NullPointerException for null, so link must not be null.
        case "stamp":
            // スタンプ詳細へどのカードかわからないので、スタンプTOPにする
            intentMain.putExtra("ACTION", "ACTION_STAMP");

            // NEW_TASK is needed because the context passed in may be the application context.
            intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentMain);

            // 戻る画面なしにしておく
            SharedData.setBackActivity(context, "");
            return true;

        // Used after point detail or the point overview set "point-top" in getBackTopFlg.
        case "point-top":
            // ポイント画面へ戻る
            intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentMain.putExtra("ACTION", "ACTION_POINT");

            context.startActivity(intentMain);

            // 戻る画面なしにしておく
            SharedData.setBackActivity(context, "");
            return true;

        // Used when a notification list page reached from a notification sets "top-menu" as the
        // destination.
        case "top-menu":
            // 戻るボタン対応（カスタムハンバーガーメニュー）
            intentMenu.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentMenu);
            // Falling through the switch reaches the shared clear below, so "top-menu" ends like
            // the other handled cases: destination cleared and true returned.
            break;

        // Used after a notice detail or event detail page set "push-list".
        case "push-list":
            intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intentMain.putExtra("ACTION", "ACTION_NEWS");
            context.startActivity(intentMain);

            // 戻る画面なしにしておく
            SharedData.setBackActivity(context, "");
            return true;
        default:
            // Any other value, including "" and "finish", launches nothing and leaves the stored
            // destination unchanged, leaving the back press to the caller.
            return false;

        }

        // 戻る画面なしにしておく
        SharedData.setBackActivity(context, "");
        // Clears the destination so that the next back press is not redirected again.
        return true;

    }
}

/*
 * Base for the app's JSON API calls run through the support LoaderManager. A subclass is built
 * from a fragment or an activity, picks one endpoint through a paired getXxxID/getXxxURL, and
 * restarts a loader with that ID; its onCreateLoader builds a loader from the params list.
 * Construction fills params with the common request pairs and builds the URL table. When the
 * loader delivers, onLoadFinished sends a null result to the network-error dialog and passes
 * anything else to the subclass's loadFinish, turning a JSONException into the parse-error dialog;
 * pressing OK on either dialog finishes the owning activity.
 */
package com.zenlanex.chain.tac07414.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.zenlanex.chain.tac07414.AbstractFragment;
import com.zenlanex.chain.tac07414.R;
import com.zenlanex.chain.tac07414.common.SharedData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each index constant is both the position in urls and the loader ID passed to restartLoader.
 * Subclasses that share an index (several use HALL_SEARCH_INDEX) therefore share one loader slot
 * in the activity's LoaderManager, and a later restart replaces the earlier load.
 */
abstract class AbstractAPI implements LoaderManager.LoaderCallbacks<JSONObject> {
    /**
     * URLのインデックス
     */
    private final int TICKER_API_INDEX = 0;
    private final int HALL_SEARCH_INDEX = 1;
    private final int REGION_INDEX = 2;
    private final int FAVORITE_INDEX = 3;
    private final int IMFORMATION_INDEX = 4;
    private final int MACHINE_IMFORMATION_INDEX = 5;
    private final int COUPON_INDEX = 6;
    private final int MOVIE_INDEX = 7;
    private final int BALANCE_INDEX = 8;
    private final int CALENDAR_LIST_INDEX = 9;
    private final int CALENDAR_INDEX = 10;
    private final int IMFORMATION_DETAIL_INDEX = 11;
    private final int PUSH_INDEX = 12;
    private final int SHOP_MENU_INDEX = 13;
    private final int USER_EDIT_INDEX = 14;
    private final int USER_FAVORITE_SHROTCUT_INDEX = 15;
    private final int TOP_MENU_TITLE_INDEX = 16;
    private final int PROFILE_NAME_INDEX = 17;

    /**
     * APIキー
     */
    private String apiKey = null;

    /**
     * URLのリスト。定数
     */
    private List<String> urls = null;

    /**
     * パラメータ
     */
    protected List<NameValuePair> params = null;

    /**
     * Activity
     * 使用してない場合はnullとなる。
     */
    private Activity activity = null;

    /**
     * Fragment
     * 使用してない場合はnullとなる。
     */
    private AbstractFragment fragment = null;

    /**
     * デバッグ用のURL出力
     * @param path URL
     */
    void debugURL(String path) {
        // Appends every pair to the path as a query string. For example, path "/x" with pairs
        // key=abc and uid=u1 prints "/x?key=***&uid=u1"; with no pairs only the path is printed.
        // Values are appended as they are, without URL encoding.
        StringBuilder builder = new StringBuilder();
        builder.append(path);

        for(int i = 0; i < params.size(); i++) {
            if(i == 0) {
                builder.append("?");
            } else {
                builder.append("&");
            }

            NameValuePair param = params.get(i);
            builder.append(param.getName());
            builder.append("=");
            // APIキーは出力しない
            if ("key".equals(param.getName())) {
                builder.append("***");
            } else {
                builder.append(param.getValue());
            }
        }

        System.out.println(builder.toString());
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    private AbstractAPI(Context context) {
        params = null;
        urls = null;

        Resources res = context.getResources();

        // Read from string resources once; kept both in apiKey and as the first request pair.
        apiKey = res.getText(R.string.api_key).toString();

        // 共通パラメータ
        params = new ArrayList<NameValuePair>();
        // Every request built from this list starts with these five pairs in this order. uid, rid
        // and ua come from SharedData for the given context, and msid comes from the shop_main_id
        // resource, the same id CouponAPI treats as the main shop.
        params.add(new BasicNameValuePair("key", apiKey));
        params.add(new BasicNameValuePair("uid", SharedData.getUUID(context)));
        params.add(new BasicNameValuePair("rid", SharedData.getRegistrationId(context)));
        params.add(new BasicNameValuePair("ua", SharedData.getUA(context)));
        params.add(new BasicNameValuePair("msid", res.getText(R.string.shop_main_id).toString()));

        // URLの準備
        urls = new ArrayList<String>();
        // The add order must match the index constants: the n-th add is urls.get(n), so inserting
        // or removing an entry shifts every later endpoint unless the constants are renumbered.
        // For example, getCalendarURL() reads index 10, the "/api/calendar" entry.
        urls.add("https://coupon-service.example" + "/api/ticker");
        urls.add("https://coupon-service.example" + "/api/shop");
        urls.add("https://coupon-service.example" + "/api/shop/state");
        urls.add("https://coupon-service.example" + "/api/user/favorite");
        urls.add("https://coupon-service.example" + "/api/news");
        urls.add("https://coupon-service.example" + "/api/model");
        urls.add("https://coupon-service.example" + "/api/coupon");
        urls.add("https://coupon-service.example" + "/api/movie");
        urls.add("https://coupon-service.example" + "/api/bp");
        urls.add("https://coupon-service.example" + "/api/calendar/list");
        urls.add("https://coupon-service.example" + "/api/calendar");
        urls.add("https://coupon-service.example" + "/api/push/detail");
        urls.add("https://coupon-service.example" + "/api/push");
        urls.add("https://coupon-service.example" + "/api/shop/detail");
        urls.add("https://coupon-service.example" + "/api/user/regist");
        urls.add("https://coupon-service.example" + "/api/favorite");
        urls.add("https://coupon-service.example" + "/api/topmenu");
        urls.add("https://coupon-service.example" + "/api/shop/getprofileitemname");
    }

    /**
     * コンストラクタ
     *
     * @param fragment Fragment
     */
    AbstractAPI(AbstractFragment fragment) {
        // The application context is used for resources and SharedData; the fragment is kept for
        // showing error dialogs. fragment.getActivity() is dereferenced here, so the fragment must
        // be attached when the API object is created.
        this(fragment.getActivity().getApplicationContext());
        // Each constructor sets only one of fragment and activity, which decides where error
        // dialogs appear.
        this.fragment = fragment;
    }

    /**
     * コンストラクタ
     *
     * @param activity Activity
     */
    AbstractAPI(Activity activity) {
        // Same as the fragment form, but errors are shown on this activity directly.
        this(activity.getApplicationContext());
        this.activity = activity;
    }


    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject json) {
        // A null result from the loader counts as a network failure.
        if (json == null) {
            errorFinish();
        } else {
            try {
                // A JSONException from the subclass's parsing, such as one from a missing required
                // key, shows the parse-error dialog; other exceptions are not caught here.
                loadFinish(json);
            } catch (JSONException e) {
                jsonErrorFinish();
            }
        }
    }

    /**
     * ロード完了
     */
    abstract void loadFinish(JSONObject json) throws JSONException;

    /**
     * JSON解析エラー時
     */
    void jsonErrorFinish() {
        // The activity is looked up when the error happens, so the dialog goes to the activity the
        // fragment is attached to at that moment.
        if (fragment != null) {
            showErrorMessage(fragment.getActivity(), R.string.error_json);
        }
        // Because only one of the two fields is set, only one of these branches runs.
        if (activity != null) {
            showErrorMessage(activity, R.string.error_json);
        }
    }

    /**
     * 通信エラー時
     */
    void errorFinish() {
        if (fragment != null) {
            showErrorMessage(fragment.getActivity(), R.string.error_net);
        }
        if (activity != null) {
            showErrorMessage(activity, R.string.error_net);
        }
    }

    /**
     * エラーのメッセージ表示。OK押下でActivityを終了する
     */
    private void showErrorMessage(final Activity activity, int res) {

        // The activity parameter shadows the field; both the dialog and finish() use the argument.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.error);
        alertDialog.setMessage(res);

        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });

        // Not cancelable, so Back cannot dismiss it; pressing OK, which finishes the activity, is
        // the only way out.
        alertDialog.setCancelable(false);

        // ダイアログ表示
        alertDialog.create().show();
    }

    /**
     * APIキーの取得
     */
    public String getApiKey() {
        // Returns the api_key resource text read at construction; the same value is sent as the
        // "key" pair.
        return apiKey;
    }

    /**
     * Each getXxxID returns its index constant, and the matching getXxxURL looks that index up in
     * urls, so a subclass's loader ID and URL come from one constant.
     */
    protected int getTickerID() {
        return TICKER_API_INDEX;
    }

    protected String getTickerURL() {
        return urls.get(getTickerID());
    }


    protected int getHallSearchID() {
        return HALL_SEARCH_INDEX;
    }

    protected String getHallSearchURL() {
        return urls.get(getHallSearchID());
    }


    protected int getRegionID() {
        return REGION_INDEX;
    }

    protected String getRegionURL() {
        return urls.get(getRegionID());
    }

    protected int getFavoriteID() {
        return FAVORITE_INDEX;
    }

    protected String getFavoriteURL() {
        return urls.get(getFavoriteID());
    }

    protected int getInformationID() {
        return IMFORMATION_INDEX;
    }

    protected String getInformationURL() {
        return urls.get(getInformationID());
    }

    protected int getMachineInformationID() {
        return MACHINE_IMFORMATION_INDEX;
    }

    protected String getMachineInformationURL() {
        return urls.get(getMachineInformationID());
    }

    protected int getCouponID() {
        return COUPON_INDEX;
    }

    protected String getCouponURL() {
        return urls.get(getCouponID());
    }

    protected int getMovieID() {
        return MOVIE_INDEX;
    }

    protected String getMovieURL() {
        return urls.get(getMovieID());
    }
    protected int getBalanceID() {
        return BALANCE_INDEX;
    }

    protected String getBalanceURL() {
        return urls.get(getBalanceID());
    }
    protected int getCalendarListID() {
        return CALENDAR_LIST_INDEX;
    }

    protected String getCalendarListURL() {
        return urls.get(getCalendarListID());
    }

    protected int getCalendarID() {
        return CALENDAR_INDEX;
    }

    protected String getCalendarURL() {
        return urls.get(getCalendarID());
    }

    protected int getInformationDetailID() {
        return IMFORMATION_DETAIL_INDEX;
    }

    protected String getInformationDetailURL() {
        return urls.get(getInformationDetailID());
    }

    protected int getPushID() {
        return PUSH_INDEX;
    }

    protected String getPushURL() {
        return urls.get(getPushID());
    }

    protected int getShopMenuID() {
        return SHOP_MENU_INDEX;
    }

    protected String getShopMenuURL() {
        return urls.get(getShopMenuID());
    }

    protected int getUserEditID() {
        return USER_EDIT_INDEX;
    }

    protected String getUserEditURL() {
        return urls.get(getUserEditID());
    }

    protected int getFavoriteShortcutID() {
        return USER_FAVORITE_SHROTCUT_INDEX;
    }

    protected String getFavoriteShortcutURL() {
        return urls.get(getFavoriteShortcutID());
    }


    /**
     * Reads TOP_MENU_TITLE_INDEX, so getShopMainURL returns the "/api/topmenu" entry at index 16.
     */
    protected int getShopMainID() {
        return TOP_MENU_TITLE_INDEX;
    }

    protected String getShopMainURL() {
        return urls.get(getShopMainID());
    }

    protected int getProfileNameID() {
        return PROFILE_NAME_INDEX;
    }

    protected String getProfileNameAPIURL() {
        return urls.get(getProfileNameID());
    }

}

package com.zenlanex.chain.tac07414;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * トップメニューの情報（各画面のタイトル、強制アップデート）
 */
public class TopmenuData {

    private final SharedPreferences prefs;

    public TopmenuData(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("topmenu", Context.MODE_PRIVATE);
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getShopTitle() {
        return prefs.getString("shop_title", "");
    }

    public void setShopTitle(String title) {
        put("shop_title", title);
    }

    public void setCouponTitle(String title) {
        put("coupon_title", title);
    }

    public String getEventTitle() {
        return prefs.getString("event_title", "");
    }

    public void setEventTitle(String title) {
        put("event_title", title);
    }

    public String getMainTitle() {
        return prefs.getString("main_title", "");
    }

    public void setMainTitle(String title) {
        put("main_title", title);
    }

    public String getPhotoTitle() {
        return prefs.getString("photo_title", "");
    }

    public void setPhotoTitle(String title) {
        put("photo_title", title);
    }

    public String getMovieTitle() {
        return prefs.getString("movie_title", "");
    }

    public void setMovieTitle(String title) {
        put("movie_title", title);
    }

    public void setStampTitle(String title) {
        put("stamp_title", title);
    }

    public void setPushTitle(String title) {
        put("push_title", title);
    }

    public String getInfoTitle() {
        return prefs.getString("info_title", "");
    }

    public void setInfoTitle(String title) {
        put("info_title", title);
    }

    public void setShoppingTitle(String title) {
        put("shopping_title", title);
    }

    public void setLink1Title(String title) {
        put("link1_title", title);
    }

    public void setLink2Title(String title) {
        put("link2_title", title);
    }

    /**
     * 強制アップデートフラグ。未設定はnull
     */
    public String getFoceUpdate() {
        return prefs.getString("force_update", null);
    }

    public void setForceUpdate(String flag) {
        put("force_update", flag);
    }
}

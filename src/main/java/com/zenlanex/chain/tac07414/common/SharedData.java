package com.zenlanex.chain.tac07414.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;

import java.util.UUID;

/**
 * 端末に保存する共通データ（SharedPreferences）
 */
public class SharedData {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    private static String getString(Context context, String key, String def) {
        String value = prefs(context).getString(key, def);
        return value == null ? def : value;
    }

    private static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * 端末ID。初回に作成して保存する
     */
    public static String getUUID(Context context) {
        String uuid = getString(context, "uuid", "");
        if (uuid.equals("")) {
            uuid = UUID.randomUUID().toString();
            putString(context, "uuid", uuid);
        }
        return uuid;
    }

    /**
     * ユーザーエージェント。未保存の場合はWebViewの既定値を保存する
     */
    public static String getUA(Context context) {
        String ua = getString(context, "ua", "");
        if (ua.equals("")) {
            ua = WebSettings.getDefaultUserAgent(context);
            setUA(context, ua);
        }
        return ua;
    }

    public static void setUA(Context context, String ua) {
        putString(context, "ua", ua);
    }

    public static String getCouponIdHistory(Context context) {
        return getString(context, "coupon_id_history", "0");
    }

    public static void setCouponIdHistory(Context context, String value) {
        putString(context, "coupon_id_history", value);
    }

    public static String getQuetionType(Context context) {
        return getString(context, "question_type", "");
    }

    public static void setQuestionType(Context context, String value) {
        putString(context, "question_type", value);
    }

    public static String getQuetionTypeTmp(Context context) {
        return getString(context, "question_type_tmp", "");
    }

    public static void setQuestionTypeTmp(Context context, String value) {
        putString(context, "question_type_tmp", value);
    }

    /**
     * 通知音。設定する画面はなく、常に既定値
     */
    public static boolean getSound(Context context) {
        return prefs(context).getBoolean("sound", true);
    }

    public static String getReferer(Context context) {
        return getString(context, "referer", "");
    }

    public static String getBackActivity(Context context) {
        return getString(context, "back_activity", "");
    }

    public static void setBackActivity(Context context, String value) {
        putString(context, "back_activity", value);
    }

    public static String getBirthDay(Context context) {
        return getString(context, "birth_day", "");
    }

    public static void setBirthDay(Context context, String value) {
        putString(context, "birth_day", value);
    }

    public static String getDeepLinkURL(Context context) {
        return getString(context, "deep_link_u_r_l", "");
    }

    public static void setDeepLinkURL(Context context, String value) {
        putString(context, "deep_link_u_r_l", value);
    }

    public static String getGender(Context context) {
        return getString(context, "gender", "");
    }

    public static void setGender(Context context, String value) {
        putString(context, "gender", value);
    }

    public static String getInitialActivation(Context context) {
        return getString(context, "initial_activation", "");
    }

    public static void setInitialActivation(Context context, String value) {
        putString(context, "initial_activation", value);
    }

    public static String getIntroduceKey(Context context) {
        return getString(context, "introduce_key", "");
    }

    public static void setIntroduceKey(Context context, String value) {
        putString(context, "introduce_key", value);
    }

    public static String getIntroduceType(Context context) {
        return getString(context, "introduce_type", "");
    }

    public static void setIntroduceType(Context context, String value) {
        putString(context, "introduce_type", value);
    }

    public static String getKana(Context context) {
        return getString(context, "kana", "");
    }

    public static void setKana(Context context, String value) {
        putString(context, "kana", value);
    }

    public static String getName(Context context) {
        return getString(context, "name", "");
    }

    public static void setName(Context context, String value) {
        putString(context, "name", value);
    }

    public static String getMenuJson(Context context) {
        return getString(context, "menu_json", "");
    }

    public static void setMenuJson(Context context, String value) {
        putString(context, "menu_json", value);
    }

    public static String getPushKey(Context context) {
        return getString(context, "push_key", "");
    }

    public static void setPushKey(Context context, String value) {
        putString(context, "push_key", value);
    }

    public static String getRegistrationId(Context context) {
        return getString(context, "registration_id", "");
    }

    public static void setRegistrationId(Context context, String value) {
        putString(context, "registration_id", value);
    }

    public static String getStampSeq(Context context) {
        return getString(context, "stamp_seq", "");
    }

    public static void setStampSeq(Context context, String value) {
        putString(context, "stamp_seq", value);
    }

    public static String getTalkId(Context context) {
        return getString(context, "talk_id", "");
    }

    public static void setTalkId(Context context, String value) {
        putString(context, "talk_id", value);
    }

    public static String getTalkMultiShopFlg(Context context) {
        return getString(context, "talk_multi_shop_flg", "");
    }

    public static void setTalkMultiShopFlg(Context context, String value) {
        putString(context, "talk_multi_shop_flg", value);
    }

    public static String getTalkShopId(Context context) {
        return getString(context, "talk_shop_id", "");
    }

    public static void setTalkShopId(Context context, String value) {
        putString(context, "talk_shop_id", value);
    }

    public static String getTalkShopName(Context context) {
        return getString(context, "talk_shop_name", "");
    }

    public static void setTalkShopName(Context context, String value) {
        putString(context, "talk_shop_name", value);
    }

    public static String getTel(Context context) {
        return getString(context, "tel", "");
    }

    public static void setTel(Context context, String value) {
        putString(context, "tel", value);
    }

    public static void setMail(Context context, String value) {
        putString(context, "mail", value);
    }

    public static void setHeaderColor(Context context, String value) {
        putString(context, "header_color", value);
    }

    public static void setHeaderImagePath(Context context, String value) {
        putString(context, "header_image_path", value);
    }

    public static void setHeaderTextColor(Context context, String value) {
        putString(context, "header_text_color", value);
    }

    public static void setNameTitle(Context context, String value) {
        putString(context, "name_title", value);
    }

    public static void setKanaTitle(Context context, String value) {
        putString(context, "kana_title", value);
    }

    public static void setBirthdayTitle(Context context, String value) {
        putString(context, "birthday_title", value);
    }

    public static void setEventType(Context context, String value) {
        putString(context, "event_type", value);
    }

    public static void setTalkShowTop(Context context, String value) {
        putString(context, "talk_show_top", value);
    }

    public static boolean isBackHome(Context context) {
        return prefs(context).getBoolean("back_home", false);
    }

    public static void setBackHome(Context context, boolean value) {
        putBoolean(context, "back_home", value);
    }

    public static boolean getBackTop(Context context) {
        return prefs(context).getBoolean("back_top", false);
    }

    public static void setBackTop(Context context, boolean value) {
        putBoolean(context, "back_top", value);
    }

    public static boolean isFirstSegment(Context context) {
        return prefs(context).getBoolean("first_segment", true);
    }

    public static void setFirstSegment(Context context, boolean value) {
        putBoolean(context, "first_segment", value);
    }

    public static boolean getHamburgerTopTap(Context context) {
        return prefs(context).getBoolean("hamburger_top_tap", false);
    }

    public static void setHamburgerTopTap(Context context, boolean value) {
        putBoolean(context, "hamburger_top_tap", value);
    }

    public static boolean getLocation(Context context) {
        return prefs(context).getBoolean("location", false);
    }

    public static void setLocation(Context context, boolean value) {
        putBoolean(context, "location", value);
    }

    public static boolean getPush(Context context) {
        return prefs(context).getBoolean("push", true);
    }

    public static void setPush(Context context, boolean value) {
        putBoolean(context, "push", value);
    }

    public static boolean isStamp(Context context) {
        return prefs(context).getBoolean("stamp", false);
    }

    public static void setStamp(Context context, boolean value) {
        putBoolean(context, "stamp", value);
    }

    public static boolean isStampCodeErr(Context context) {
        return prefs(context).getBoolean("stamp_code_err", false);
    }

    public static void setStampCodeErr(Context context, boolean value) {
        putBoolean(context, "stamp_code_err", value);
    }

    public static boolean isStampDelete(Context context) {
        return prefs(context).getBoolean("stamp_delete", false);
    }

    public static void setStampDelete(Context context, boolean value) {
        putBoolean(context, "stamp_delete", value);
    }

    public static boolean isStampGet(Context context) {
        return prefs(context).getBoolean("stamp_get", false);
    }

    public static void setStampGet(Context context, boolean value) {
        putBoolean(context, "stamp_get", value);
    }

    public static boolean isStartUp(Context context) {
        return prefs(context).getBoolean("start_up", true);
    }

    public static void setStartUp(Context context, boolean value) {
        putBoolean(context, "start_up", value);
    }

    public static boolean isUseSetting(Context context) {
        return prefs(context).getBoolean("use_setting", false);
    }

    public static void setUseSetting(Context context, boolean value) {
        putBoolean(context, "use_setting", value);
    }

    public static boolean getTapPushInMenu(Context context) {
        return prefs(context).getBoolean("tap_push_in_menu", false);
    }

    public static void setTapPushInMenu(Context context, boolean value) {
        putBoolean(context, "tap_push_in_menu", value);
    }

    public static void setDirectFromTop(Context context, boolean value) {
        putBoolean(context, "direct_from_top", value);
    }

    public static void setEndFlg(Context context, boolean value) {
        putBoolean(context, "end_flg", value);
    }

    public static void setFromHamburger(Context context, boolean value) {
        putBoolean(context, "from_hamburger", value);
    }

    public static void setPassword(Context context, boolean value) {
        putBoolean(context, "password", value);
    }

    public static void setProfileYet(Context context, boolean value) {
        putBoolean(context, "profile_yet", value);
    }

    public static void setPushNotificationFlg(Context context, boolean value) {
        putBoolean(context, "push_notification_flg", value);
    }

    public static void setStampCompFlg(Context context, boolean value) {
        putBoolean(context, "stamp_comp_flg", value);
    }

    public static void setStamped(Context context, boolean value) {
        putBoolean(context, "stamped", value);
    }

    public static int getReaderType(Context context) {
        return prefs(context).getInt("reader_type", 0);
    }

    public static void setReaderType(Context context, int value) {
        putInt(context, "reader_type", value);
    }

    public static int getStarted(Context context) {
        return prefs(context).getInt("started", 0);
    }

    public static void setStarted(Context context, int value) {
        putInt(context, "started", value);
    }

    public static void setStampRemain(Context context, int value) {
        putInt(context, "stamp_remain", value);
    }

    public static void setStampTotal(Context context, int value) {
        putInt(context, "stamp_total", value);
    }
}

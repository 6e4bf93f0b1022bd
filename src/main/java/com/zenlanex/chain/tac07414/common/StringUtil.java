/*
 * Static helpers for string handling that tolerates null, plus one instance method that parses a
 * date string into a Calendar.
 */
package com.zenlanex.chain.tac07414.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 文字列ユーティリティ
 */
public class StringUtil {

    /**
     * URLエンコード（UTF-8）
     */
    public static String url2encode(String str) {
        try {
            // null becomes "" first, so null encodes to ""; spaces come out as "+" and non-ASCII
            // characters as UTF-8 percent escapes.
            return URLEncoder.encode(null2string(str), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * nullを空文字に変換
     */
    public static String null2string(String str) {
        return str == null ? "" : str;
    }

    /**
     * 前後の空白（全角含む）を除去
     */
    public static String trim(String str) {
        // The character class also lists the full-width space, since \s alone does not match it;
        // null yields "".
        return null2string(str).replaceAll("^[\\s　]+|[\\s　]+$", "");
    }

    /**
     * 数字のみか
     */
    public static boolean isNum(String str) {
        // Both null and "" give false, because + needs at least one digit.
        return str != null && str.matches("[0-9]+");
    }

    /**
     * シングルクォートで囲む（SQL文字列リテラル）
     */
    public static String singlequote(String str) {
        // Inner quotes are doubled, so it's becomes 'it''s'; null gives ''.
        return "'" + null2string(str).replace("'", "''") + "'";
    }

    /**
     * 文字列を指定フォーマットで日付に変換
     */
    public Calendar stringToCalendar(String date_str, String format) {
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.JAPAN);
        sdf.applyPattern(format);

        Date date = null;
        try {
            // Parsing is lenient by default, so with pattern yyyy-MM-dd the input 2024-02-30 rolls
            // over to March 1; a ParseException is rethrown unchecked.
            date = sdf.parse(date_str);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }
}

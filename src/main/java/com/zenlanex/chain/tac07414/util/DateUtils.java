/*
 * Rewrites a date string from one SimpleDateFormat pattern to another.
 */
package com.zenlanex.chain.tac07414.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 日付文字列の書式変換
 */
public class DateUtils {

    /**
     * date を inFormat で読み、outFormat で書き直す（例: "2024-3-5" → "2024-03-05"）。読めない時は date のまま
     */
    public String format(String date, String inFormat, String outFormat) {
        try {
            // Each call builds its own formatters, so no formatter state is shared between calls;
            // parsing is lenient, so an out-of-range day rolls over instead of failing.
            return new SimpleDateFormat(outFormat, Locale.JAPAN)
                    .format(new SimpleDateFormat(inFormat, Locale.JAPAN).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}

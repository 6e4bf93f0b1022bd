/*
 * Fetches the list of dates that have entries, for CalendarFragment. load stores the date and
 * restarts the list loader, onCreateLoader posts the common pairs plus that date to the
 * calendar-list URL, and loadFinish collects each item's "date" string and passes them to setData.
 */
package com.zenlanex.chain.tac07414.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.zenlanex.chain.tac07414.api.loader.PostLoader;
import com.zenlanex.chain.tac07414.fragment.CalendarFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日記取得
 */
public class CalendarListAPI extends AbstractAPI {
    /**
     * Fragment
     */
    private CalendarFragment calendarFragment = null;

    /**
     * 日付
     */
    private String date = null;

    /**
     * コンストラクタ
     *
     * @param calendarFragment Fragment
     */
    public CalendarListAPI(CalendarFragment calendarFragment) {
        super(calendarFragment);
        this.calendarFragment = calendarFragment;
    }

    public void load(String date) {
        // onCreateLoader reads this field, not the null Bundle, so it is set before the restart.
        this.date = date;

        // Loader ID 9, distinct from CalendarAPI's 10.
        calendarFragment.getActivity().getSupportLoaderManager().restartLoader(getCalendarListID(), null, this);
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {
        Context context = calendarFragment.getActivity().getApplicationContext();

        // URL生成
        String path = getCalendarListURL();

        // The date goes on a copy, so a later load of this instance sends only its own month.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>(params);
        pairs.add(new BasicNameValuePair("date", date));

        return new PostLoader(context, path, pairs);
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> jsonObjectLoader) {

    }

    @Override
    void loadFinish(JSONObject json) throws JSONException {
        // 検索結果
        List<String> list = new ArrayList<String>();
        // JSONの取得
        boolean isNext = json.has("items");
        // A response with no "items" gives an empty list; an item without "date" throws
        // JSONException and shows the parse-error dialog.
        if (isNext) {
            JSONArray objects = json.getJSONArray("items");

            for (int index = 0; index < objects.length(); index++) {
                JSONObject object = objects.getJSONObject(index);

                // Dates stay as the server's strings, in response order, unparsed.
                list.add(object.getString("date"));
            }
        }

        calendarFragment.setData(list);
    }
}

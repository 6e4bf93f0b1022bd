/*
 * Fetches one day's entries for CalendarFragment. load stores the date and restarts the calendar
 * loader, and onCreateLoader posts the common pairs plus date and limit_count to the calendar URL.
 * loadFinish turns each item into a CalendarModel and passes the list to setDayData.
 */
package com.zenlanex.chain.tac07414.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.zenlanex.chain.tac07414.api.loader.PostLoader;
import com.zenlanex.chain.tac07414.fragment.CalendarFragment;
import com.zenlanex.chain.tac07414.model.CalendarModel;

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
public class CalendarAPI extends AbstractAPI {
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
    public CalendarAPI(CalendarFragment calendarFragment) {
        super(calendarFragment);
        this.calendarFragment = calendarFragment;
    }

    public void load(String date) {
        // Must be stored before restartLoader: the Bundle passed is null, so the date reaches
        // onCreateLoader only through this field.
        this.date = date;

        // Loader ID 10, separate from CalendarListAPI's 9, so a day load and a month-list load in
        // the same activity keep their own loader slots.
        calendarFragment.getActivity().getSupportLoaderManager().restartLoader(getCalendarID(), null, this);
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {
        Context context = calendarFragment.getActivity().getApplicationContext();

        // URL生成
        String path = getCalendarURL();

        // Sent with limit_count 99999 so the whole day is requested in one call. The pairs go on a
        // copy, so a later load of this instance sends only its own date.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>(params);
        pairs.add(new BasicNameValuePair("date", date));
        pairs.add(new BasicNameValuePair("limit_count", "99999"));

        return new PostLoader(context, path, pairs);

    }

    @Override
    public void onLoaderReset(Loader<JSONObject> jsonObjectLoader) {

    }

    @Override
    void loadFinish(JSONObject json) throws JSONException {
        // 検索結果
        List<CalendarModel> list = new ArrayList<CalendarModel>();
        // JSONの取得
        boolean isNext = json.has("items");
        // A response without "items" is not an error: setDayData still receives an empty list.
        if (isNext) {
            JSONArray objects = json.getJSONArray("items");

            for (int index = 0; index < objects.length(); index++) {
                JSONObject object = objects.getJSONObject(index);

                CalendarModel model = new CalendarModel();

                // Every field is required. A missing key throws JSONException, which
                // onLoadFinished turns into the parse-error dialog, so no partial list reaches the
                // fragment.
                model.setId(object.getString("id"));
                model.setShopId(object.getString("shop_id"));
                model.setShopName(object.getString("shop_name"));
                model.setShopUrl(object.getString("url"));
                model.setViewDate(object.getString("view_date"));
                model.setTitle(object.getString("title"));
                model.setComment(object.getString("comment"));
                model.setLink(object.getString("link"));
                model.setImagePath(object.getString("image_path"));
                model.setThumbnailImagePath(object.getString("thumbnail_image_path"));

                list.add(model);
            }
        }

        calendarFragment.setDayData(list);
    }
}

/*
 * Loads the user's favorite shops for a ShopList. load restarts the shop-search loader, and
 * onCreateLoader posts the common pairs plus favorite=1 to the shop-search URL. loadFinish builds
 * a ShopModel per item, keeps those whose check is "1", and passes them to setHallList in response
 * order.
 */
package com.zenlanex.chain.tac07414.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.zenlanex.chain.tac07414.AbstractFragment;
import com.zenlanex.chain.tac07414.api.loader.PostLoader;
import com.zenlanex.chain.tac07414.fragment.ShopList;
import com.zenlanex.chain.tac07414.model.ShopModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お気に入り一覧取得
 */
public class FavoriteShopSearchAPI extends AbstractAPI {
    /**
     * Fragment
     */
    private ShopList hallListFragment = null;

    /**
     * コンストラクタ
     *
     * @param hallListFragment Fragment
     */
    public FavoriteShopSearchAPI(ShopList hallListFragment) {
        // The cast selects the AbstractFragment constructor, so errors are shown on the fragment's
        // activity.
        super((AbstractFragment) hallListFragment);
        this.hallListFragment = hallListFragment;
    }

    public void load() {
        // Shares the shop-search loader ID with CouponAPI and FavoriteShopSetupAPI.
        hallListFragment.getActivity().getSupportLoaderManager().restartLoader(getHallSearchID(), null, this);
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {
        Context context = hallListFragment.getActivity().getApplicationContext();

        String path = getHallSearchURL();

        // This flag is the only difference between this request and CouponAPI's request to the
        // same URL.
        params.add(new BasicNameValuePair("favorite", "1"));

        return new PostLoader(context, path, params);

    }

    @Override
    public void onLoaderReset(Loader<JSONObject> jsonObjectLoader) {

    }

    @Override
    void loadFinish(JSONObject json) throws JSONException {

        // 検索結果
        List<ShopModel> list = new ArrayList<ShopModel>();
        // JSONの取得
        boolean isNext = json.has("items");
        // Missing "items" gives an empty list rather than an error.
        if (isNext) {
            JSONArray objects = json.getJSONArray("items");

            for (int index = 0; index < objects.length(); index++) {
                JSONObject object = objects.getJSONObject(index);
                ShopModel model = new ShopModel();
                model.setId(object.getString("id"));
                model.setName(object.getString("name"));
                model.setCheck(object.getString("check"));
                model.setAddress(object.getString("address1") + object.getString("address2"));
                model.setState(object.getString("state"));
                model.setLocationDistance(object.getString("location_distance"));
                model.setLng(object.getString("lng"));
                model.setLat(object.getString("lat"));
                model.setUrl(object.getString("url"));
                model.setUrl2(object.getString("url2"));
                // Unlike CouponAPI, this reads app_icon and not hours, holiday or tel. Each item
                // must carry app_icon, or the whole load fails with the parse-error dialog.
                model.setAppIcon(object.getString("app_icon"));

                if (model.getCheck().equals("1")) {
                    list.add(model);
                }
            }
        }

        hallListFragment.setHallList(list);
    }
}

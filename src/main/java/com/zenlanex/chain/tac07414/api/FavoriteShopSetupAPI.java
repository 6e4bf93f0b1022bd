/*
 * Loads the shop list for a StateShopList, optionally narrowed by state and shop category. load
 * restarts the shop-search loader, and onCreateLoader adds whichever filters are non-null to
 * params and posts them to the shop-search URL. loadFinish builds a ShopModel per item and hands
 * every one to setStateHallList.
 */
package com.zenlanex.chain.tac07414.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.zenlanex.chain.tac07414.AbstractFragment;
import com.zenlanex.chain.tac07414.api.loader.PostLoader;
import com.zenlanex.chain.tac07414.fragment.StateShopList;
import com.zenlanex.chain.tac07414.model.ShopModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お気に入り設定用の店舗一覧取得
 */
public class FavoriteShopSetupAPI extends AbstractAPI {
    /**
     * Fragment
     */
    private StateShopList favoriteHallSetupFragment = null;

    /**
     * 都道府県ID
     */
    private String state = null;
    /**
     * Stays null with the two-argument constructor, in which case no shop_category pair is sent.
     */
    private String category = null;

    /**
     * コンストラクタ
     *
     * @param favoriteHallSetupFragment Fragment
     */
    public FavoriteShopSetupAPI(StateShopList favoriteHallSetupFragment, String state) {
        // The cast selects the AbstractFragment constructor, so errors are shown on the fragment's
        // activity.
        super((AbstractFragment) favoriteHallSetupFragment);
        this.favoriteHallSetupFragment = favoriteHallSetupFragment;
        this.state = state;
    }

    public FavoriteShopSetupAPI(StateShopList favoriteHallSetupFragment, String state, String category) {
        super((AbstractFragment) favoriteHallSetupFragment);
        this.favoriteHallSetupFragment = favoriteHallSetupFragment;
        this.state = state;
        this.category = category;
    }

    public void load() {
        favoriteHallSetupFragment.getActivity().getSupportLoaderManager().restartLoader(getHallSearchID(), null, this);
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {
        Context context = favoriteHallSetupFragment.getActivity().getApplicationContext();

        String path = getHallSearchURL();

        // Each filter is sent only when set: with a state and no category, the request carries the
        // common pairs plus state only.
        if (state != null) {
            params.add(new BasicNameValuePair("state", state));
        }
        if (category != null) {
            params.add(new BasicNameValuePair("shop_category", category));
        }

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
            model.setAppIcon(object.getString("app_icon"));
            // Every shop is kept whatever its check value, unlike FavoriteShopSearchAPI, which
            // keeps only check "1".
            list.add(model);
        }

        favoriteHallSetupFragment.setStateHallList(list);
    }
}

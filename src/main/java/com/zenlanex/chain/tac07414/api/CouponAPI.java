/*
 * Loads the shop list for CouponFragment from the shop-search URL with only the common pairs, then
 * splits it. The shop whose id equals the shop_main_id resource goes into two main-shop lists,
 * other shops with check "1" go into the coupon list, and a copy of that list ordered by id is
 * built; all four lists go to setList. The context field is set in onCreateLoader and read in
 * loadFinish, so parsing relies on this instance having created the loader first.
 */
package com.zenlanex.chain.tac07414.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.zenlanex.chain.tac07414.R;
import com.zenlanex.chain.tac07414.api.loader.PostLoader;
import com.zenlanex.chain.tac07414.fragment.CouponFragment;
import com.zenlanex.chain.tac07414.model.ShopModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * クーポン
 */
public class CouponAPI extends AbstractAPI {
    /**
     * Fragment
     */
    private CouponFragment couponFragment = null;

    /**
     * コンテキスト
     */
    private Context context = null;

    /**
     * コンストラクタ
     *
     * @param couponFragment Fragment
     */
    public CouponAPI(CouponFragment couponFragment) {
        super(couponFragment);
        this.couponFragment = couponFragment;
    }

    /**
     * 読み込み開始
     */
    public void load() {
        couponFragment.getActivity().getSupportLoaderManager().restartLoader(getHallSearchID(), null, this);
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {
        // Stored in the field because loadFinish needs it to read shop_main_id.
        context = couponFragment.getActivity().getApplicationContext();

        String path = getHallSearchURL();
        return new PostLoader(context, path, params);
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> jsonObjectLoader) {

    }

    @Override
    void loadFinish(JSONObject json) throws JSONException {
        // 検索結果
        List<ShopModel> list = new ArrayList<ShopModel>();
        List<ShopModel> mainList = new ArrayList<ShopModel>();
        List<ShopModel> mainListCopy = new ArrayList<ShopModel>();
        Set<String> shopIds = new TreeSet<String>();
        // JSONの取得
        boolean isNext = json.has("items");
        if (isNext) {
            JSONArray objects = json.getJSONArray("items");

            for (int index = 0; index < objects.length(); index++) {
                JSONObject object = objects.getJSONObject(index);
                ShopModel model = new ShopModel();
                model.setId(object.getString("id"));
                model.setName(object.getString("name"));
                model.setCheck(object.getString("check"));
                // address1 and address2 are joined with no separator.
                model.setAddress(object.getString("address1") + object.getString("address2"));
                model.setState(object.getString("state"));
                model.setLocationDistance(object.getString("location_distance"));
                model.setLng(object.getString("lng"));
                model.setLat(object.getString("lat"));
                model.setUrl(object.getString("url"));
                model.setUrl2(object.getString("url2"));
                model.setBusiness_hours(object.getString("business_hours"));
                model.setHoliday(object.getString("holiday"));
                model.setTel(object.getString("tel"));

                // メインは2箇所
                if (model.getId().equals(context.getString(R.string.shop_main_id))) {
                    mainList.add(model);
                    mainListCopy.add(model);
                } else if (model.getCheck().equals("1")) {
                    list.add(model);
                }

                // Every id is recorded, including the main shop and unchecked shops, but the sort
                // below emits only ids found in list.
                shopIds.add(model.getId());
            }
        }


        // ID順に並べ替えた一覧
        List<ShopModel> sortedList = new ArrayList<>();
        // TreeSet orders ids as strings, not numbers: "2", "10", "9" come out as "10", "2", "9".
        // For each id only the first matching shop in list is taken, so a duplicate id appears
        // once in sortedList while list keeps every copy.
        for (String shopId : shopIds) {
            for (ShopModel shop : list) {
                if (shop.getId().equals(shopId)) {
                    sortedList.add(shop);
                    break;
                }
            }
        }
        // クーポンfragmentに追加したものをセットする
        couponFragment.setList(sortedList, list, mainListCopy, mainList);
    }
}

/*
 * Loads region entries, each with a state code, state name and count, optionally narrowed by shop
 * category, and passes them to the RegionList fragment. load starts the loader, onCreateLoader
 * adds the category when one was given, and loadFinish maps the items into RegionModel objects.
 */
package com.zenlanex.chain.tac07414.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.zenlanex.chain.tac07414.AbstractFragment;
import com.zenlanex.chain.tac07414.api.loader.PostLoader;
import com.zenlanex.chain.tac07414.fragment.RegionList;
import com.zenlanex.chain.tac07414.model.RegionModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地域別APIクラス
 *
 */
public class RegionAPI extends AbstractAPI {

	/**
	 * コンテキストフラグメント
	 */
	private RegionList regionFragment = null;

	/**
	 * カテゴリID
	 */
	private String category = null;

	private String PARAM_SHOP_CATEGORY = "shop_category";

	/**
	 * コンストラクタ
	 * @param regionFragment コンテキストエリア
	 */
	public RegionAPI(RegionList regionFragment) {
		super((AbstractFragment) regionFragment);
		this.regionFragment = regionFragment;
	}

	/**
	 * コンストラクタ
	 * @param regionFragment コンテキストエリア
	 * @param category カテゴリID
	 */
	public RegionAPI(RegionList regionFragment, String category) {
		super((AbstractFragment) regionFragment);
		this.regionFragment = regionFragment;
		this.category = category;
	}


	/**
	 * APIを実行します
	 */
	public void load() {
		// initLoader reuses an existing loader with this ID and its last result, so a category
		// given to a later RegionAPI has no effect while that loader exists.
		this.regionFragment.getActivity().getSupportLoaderManager().initLoader(getRegionID(), null, this);
	}

	/**
	 * ローダーを作成します
	 */
	@Override
	public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
		Context context = this.regionFragment.getActivity().getApplicationContext();

		// The one-argument constructor leaves category null, so no shop_category parameter is
		// posted.
		if (this.category != null) {
			params.add(new BasicNameValuePair(PARAM_SHOP_CATEGORY, this.category));
		}

		return new PostLoader(context, getRegionURL(), params);
	}

	/**
	 * ローダーを終了します
	 */
	@Override
	public void onLoaderReset(Loader<JSONObject> loader) {
	}

	/**
	 * API接続完了時ハンドラです
	 */
	@Override
	void loadFinish(JSONObject object) throws JSONException {
		List<RegionModel> list = new ArrayList<RegionModel>();
		// Here items is required: a response without it throws JSONException and setRegionList is
		// not called.
		JSONArray items = object.getJSONArray("items");

		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			RegionModel model = new RegionModel();
			model.setState(item.getString("state"));
			model.setStateName(item.getString("state_name"));
			model.setCount(item.getString("count"));
			list.add(model);
		}
		this.regionFragment.setRegionList(list);
	}
}

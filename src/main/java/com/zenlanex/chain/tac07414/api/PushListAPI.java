/*
 * Loads the notice list by POST and converts each item into an InformationModel for the
 * PushListFragment. load restarts the loader on the hosting activity, onCreateLoader sends a
 * limit_count of 10, and loadFinish builds the list and hands it to the fragment.
 */
package com.zenlanex.chain.tac07414.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.zenlanex.chain.tac07414.api.loader.PostLoader;
import com.zenlanex.chain.tac07414.fragment.PushListFragment;
import com.zenlanex.chain.tac07414.model.InformationModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お知らせ一覧APIクラス
 *
 */
public class PushListAPI extends AbstractAPI {

	/**
	 * コンテキストフラグメント
	 */
	private PushListFragment newsFragment = null;

	/**
	 * コンストラクタ
	 * @param newsFragment コンテキストエリア
	 */
	public PushListAPI(PushListFragment newsFragment) {
		super(newsFragment);
		this.newsFragment = newsFragment;
	}


	/**
	 * APIを実行します
	 */
	public void load() {
		// restartLoader discards any existing loader with this ID, so every call refetches instead
		// of reusing the last result.
		this.newsFragment.getActivity().getSupportLoaderManager().restartLoader(getInformationID(), null, this);
	}

	/**
	 * ローダーを作成します
	 */
	@Override
	public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
		Context context = this.newsFragment.getActivity().getApplicationContext();
		params.add(new BasicNameValuePair("limit_count", "10"));
		PostLoader loader = new PostLoader(context, getInformationURL(), params);
		return loader;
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
		List<InformationModel> list = new ArrayList<InformationModel>();
		// Without items the fragment receives an empty list; any item missing a key read below
		// throws JSONException before setList is reached.
		if (object.has("items")) {
			JSONArray items = object.getJSONArray("items");

			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				InformationModel model = new InformationModel();
				model.setId(item.getString("id"));
				model.setShopId(item.getString("shop_id"));
				model.setShopName(item.getString("shop_name"));
				model.setComment(item.getString("comment"));
				model.setSendDate(item.getString("send_date"));
				model.setStatus(item.getString("status"));
				model.setContentsId(item.getString("contents_id"));
				model.setContentsType(item.getString("contents_type"));
				model.setPushKey(item.getString("push_key"));
				// Type 3 entries get the fixed title SNS配信 and their title key is never read, so
				// it may be absent; every other type needs a title key.
				if (item.getString("contents_type").equals("3") ) {
					model.setTitle("SNS配信");
				} else {
					model.setTitle(item.getString("title"));
				}
				model.setLink(item.getString("link"));
				list.add(model);
			}

		}
		this.newsFragment.setList(list);
	}
}

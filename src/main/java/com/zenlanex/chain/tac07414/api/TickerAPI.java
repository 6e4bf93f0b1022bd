/*
 * Fetches ticker text for the MenuActivity through the loader framework. load restarts the loader
 * under the ticker id, and onCreateLoader returns a PostLoader that posts the inherited params to
 * the ticker URL. loadFinish then receives the parsed JSON and joins the text of each item, each
 * followed by a space.
 */
package com.zenlanex.chain.tac07414.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.zenlanex.chain.tac07414.MenuActivity;
import com.zenlanex.chain.tac07414.api.loader.PostLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TickerAPI extends AbstractAPI {

	private MenuActivity menuActivity = null;

	public TickerAPI(MenuActivity ma) {
		super(ma);
		this.menuActivity = ma;
	}

	/**
	 * テロップを取得する
	 */
	public void load() {
		// restartLoader drops any running load with this id, so each call starts a fresh request
		// instead of reusing an earlier result.
		menuActivity.getSupportLoaderManager().restartLoader(getTickerID(),
				null, this);
	}

	@Override
	public Loader<JSONObject> onCreateLoader(int id, Bundle bundle) {
		Context context = menuActivity.getApplicationContext();

		return new PostLoader(context, getTickerURL(), params);
	}

	@Override
	void loadFinish(JSONObject json) throws JSONException {
		StringBuilder strTicker = new StringBuilder();

		// A missing "items" key skips the loop.
		if (json.has("items")) {
			// テロップ
			JSONArray items = json.getJSONArray("items");
			int i;
			for (i = 0; i < items.length(); i++) {
				JSONObject jsonParts = items.getJSONObject(i);
				// Each text is followed by a space. For example, items [{"text":"A"},{"text":"B"}]
				// build "A B ". An item without "text" throws JSONException out of the method.
				strTicker.append(jsonParts.getString("text"));
				strTicker.append(" ");
			}
		}

	}

	@Override
	public void onLoaderReset(Loader<JSONObject> loader) {

	}

}

/*
 * Loads the top menu labels for the MenuActivity through the loader framework and copies them into
 * a new TopmenuData. load restarts the loader under the shop-main id, and onCreateLoader posts the
 * inherited params to the shop-main URL with a PostLoader. loadFinish then reads each known key in
 * turn. A key absent from the response leaves its setter uncalled.
 */
package com.zenlanex.chain.tac07414.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.zenlanex.chain.tac07414.MenuActivity;
import com.zenlanex.chain.tac07414.TopmenuData;
import com.zenlanex.chain.tac07414.api.loader.PostLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class TopmenuAPI extends AbstractAPI {

	private MenuActivity menuActivity = null;

	public TopmenuAPI(MenuActivity ma) {
		super(ma);
		this.menuActivity = ma;
	}

	/**
	 * トップメニューの情報を取得する
	 */
	public void load() {
		// restartLoader drops any running load with this id, so every call issues a fresh request.
		menuActivity.getSupportLoaderManager().restartLoader(getShopMainID(),
				null, this);
	}

	@Override
	public Loader<JSONObject> onCreateLoader(int id, Bundle bundle) {
		Context context = menuActivity.getApplicationContext();
		return new PostLoader(context, getShopMainURL(), params);
	}

	@Override
	void loadFinish(JSONObject topmenuJson) throws JSONException {
		// A new TopmenuData is built on every load from the activity. Values reach it only through
		// the setters below.
		TopmenuData td = new TopmenuData(this.menuActivity);

		if (topmenuJson.has("shop")) {
			td.setShopTitle(topmenuJson.getString("shop"));
		}
		if (topmenuJson.has("coupon")) {
			td.setCouponTitle(topmenuJson.getString("coupon"));
		}
		if (topmenuJson.has("event")) {
			td.setEventTitle(topmenuJson.getString("event"));
		}
		if (topmenuJson.has("main")) {
			td.setMainTitle(topmenuJson.getString("main"));
		}
		if (topmenuJson.has("photo")) {
			td.setPhotoTitle(topmenuJson.getString("photo"));
		}
		if (topmenuJson.has("movie")) {
			td.setMovieTitle(topmenuJson.getString("movie"));
		}
		if (topmenuJson.has("stamp")) {
			td.setStampTitle(topmenuJson.getString("stamp"));
		}
		if (topmenuJson.has("push")) {
			td.setPushTitle(topmenuJson.getString("push"));
		}
		if (topmenuJson.has("info")) {
			td.setInfoTitle(topmenuJson.getString("info"));
		}
		if (topmenuJson.has("shopping")) {
			td.setShoppingTitle(topmenuJson.getString("shopping"));
		}

		// リンク情報

		// リンク１
		if (topmenuJson.has("link1")) {
			// The link keys follow the same rule as the titles above: each is set only when
			// present.
			td.setLink1Title(topmenuJson.getString("link1"));
		}

		// link2
		if (topmenuJson.has("link2")) {
			td.setLink2Title(topmenuJson.getString("link2"));
		}

		//アップデート情報がある場合
		
		if (topmenuJson.has("force_update_flg")) {
			//アップデート強制フラグを設定する
			td.setForceUpdate(topmenuJson.getString("force_update_flg"));
		
		}
		
	}

	@Override
	public void onLoaderReset(Loader<JSONObject> loader) {

	}

}

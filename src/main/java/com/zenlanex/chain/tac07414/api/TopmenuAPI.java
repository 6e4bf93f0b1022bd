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
		// restartLoader drops any earlier loader under this ID, so each call requests the menu
		// again.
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
		// Each setter runs only when its key is present. Absent keys leave TopmenuData's own
		// values unchanged.
		TopmenuData td = new TopmenuData(this.menuActivity);

		// len is 1 when the key is present, 0 otherwise.
		int len = topmenuJson.has("shop") ? 1 : 0;
		if (len != 0) {
			td.setShopTitle(topmenuJson.getString("shop"));
		}
		len = topmenuJson.has("coupon") ? 1 : 0;
		if (len != 0) {
			td.setCouponTitle(topmenuJson.getString("coupon"));
		}
		len = topmenuJson.has("event") ? 1 : 0;
		if (len != 0) {
			td.setEventTitle(topmenuJson.getString("event"));
		}
		len = topmenuJson.has("main") ? 1 : 0;
		if (len != 0) {
			td.setMainTitle(topmenuJson.getString("main"));
		}
		len = topmenuJson.has("photo") ? 1 : 0;
		if (len != 0) {
			td.setPhotoTitle(topmenuJson.getString("photo"));
		}
		len = topmenuJson.has("movie") ? 1 : 0;
		if (len != 0) {
			td.setMovieTitle(topmenuJson.getString("movie"));
		}
		len = topmenuJson.has("stamp") ? 1 : 0;
		if (len != 0) {
			td.setStampTitle(topmenuJson.getString("stamp"));
		}
		len = topmenuJson.has("push") ? 1 : 0;
		if (len != 0) {
			td.setPushTitle(topmenuJson.getString("push"));
		}
		len = topmenuJson.has("info") ? 1 : 0;
		if (len != 0) {
			td.setInfoTitle(topmenuJson.getString("info"));
		}
		len = topmenuJson.has("shopping") ? 1 : 0;
		if (len != 0) {
			td.setShoppingTitle(topmenuJson.getString("shopping"));
		}

		// リンク情報

		// リンク１
		len = topmenuJson.has("link1") ? 1 : 0;
		if (len != 0) {
			td.setLink1Title(topmenuJson.getString("link1"));
		}

		// link2
		len = (topmenuJson.has("link2") ? 1 : 0);
		if (len != 0) {
			td.setLink2Title(topmenuJson.getString("link2"));
		}

		//アップデート情報がある場合
		
		len = (topmenuJson.has("force_update_flg") ? 1 : 0);
		
		// getString turns non-string JSON values into text, so a numeric flag 1 arrives as "1".
		if( len != 0){
			//アップデート強制フラグを設定する
			td.setForceUpdate(topmenuJson.getString("force_update_flg"));
		
		}
		
	}

	@Override
	public void onLoaderReset(Loader<JSONObject> loader) {

	}

}

/*
 * Requests the labels for the profile name, kana and birthday fields of the main shop and passes
 * them to a ProfileNameCallback. load restarts the loader, onCreateLoader posts msid from the
 * shop_main_id resource, and loadFinish picks the server's labels or fixed defaults.
 */
package com.zenlanex.chain.tac07414.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Log;

import com.zenlanex.chain.tac07414.MenuActivity;
import com.zenlanex.chain.tac07414.R;
import com.zenlanex.chain.tac07414.api.loader.PostLoader;
import com.zenlanex.chain.tac07414.util.ProfileNameCallback;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileNameAPI extends AbstractAPI {

	/**
	 * コンテキストActivity
	 */
	private MenuActivity menuActivity = null;

	ProfileNameCallback callback;

	/**
	 * コンストラクタ
	 * @param menuActivity コンテキストActivity
	 * @param _callback ProfileNameCallback
	 */
	public ProfileNameAPI(MenuActivity menuActivity, ProfileNameCallback _callback) {
		super(menuActivity);
		this.menuActivity = menuActivity;
		callback = _callback;
	}

	/**
	 * APIを実行します
	 */
	public void load() {
		// restartLoader drops any loader with this ID, so each load sends a fresh request.
		this.menuActivity.getSupportLoaderManager().restartLoader(getProfileNameID(), null, this);
	}

	/**
	 * ローダーを作成します
	 */
	@Override
	public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
		Context context = this.menuActivity.getApplicationContext();
		// 店舗ID
		params.add(new BasicNameValuePair("msid",context.getString(R.string.shop_main_id)));
		PostLoader loader = new PostLoader(context, getProfileNameAPIURL(), params);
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
		Log.d("names",object.toString());
		String name = "";
		String kana = "";
		String birthday = "";
		// Only status 200 reads the names object; any other status uses the built-in Japanese
		// labels. A missing statusCode, names object or title key throws JSONException out of
		// loadFinish, and the callback is then not called.
		if(object.getString("statusCode").equals("200")){
			JSONObject names = object.getJSONObject("names");
			name = names.getString("name_title");
			kana = names.getString("kana_title");
			birthday = names.getString("birthdayTitle");
		}else{
			name = "お名前";
			kana = "お名前(カナ)";
			birthday = "お誕生日";
		}
		callback.callback(name, kana, birthday);
	}
}

/*
 * Registers a shop as a favorite for MainActivity. load restarts the favorite loader, and
 * onCreateLoader posts the common pairs plus sid when one was given. Any parsed response shows the
 * registration-finished toast.
 */
package com.zenlanex.chain.tac07414.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.zenlanex.chain.tac07414.MainActivity;
import com.zenlanex.chain.tac07414.R;
import com.zenlanex.chain.tac07414.api.loader.PostLoader;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お気に入り登録
 */
public class FavoriteAPI extends AbstractAPI {
	/**
	 * MainActivity
	 */
	private MainActivity mainActivity = null;
	private String sid = null;
	
	
	/**
	 * コンストラクタ
	 * 
	 * @param mainActivity
	 */
	public FavoriteAPI(MainActivity mainActivity, String sid) {
		super(mainActivity);
		this.mainActivity = mainActivity;
		// sid may be null; then no sid pair is sent.
		this.sid = sid;
	}
	
	/**
	 * 読み込み開始
	 */
	public void load() {
		mainActivity.getSupportLoaderManager().restartLoader(getFavoriteID(), null, this);
	}
	@Override
	public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {
		Context context = mainActivity.getApplicationContext();

		String path = getFavoriteURL();

		if(sid != null)
			params.add(new BasicNameValuePair("sid", sid));
		
    	return new PostLoader(context, path, params);
	}

	@Override
	public void onLoaderReset(Loader<JSONObject> jsonObjectLoader) {
		
	}

	@Override
	void loadFinish(JSONObject json) throws JSONException {
		// The response body is not inspected: any non-null JSON counts as success, while a null
		// result goes to the network-error dialog on mainActivity.
		Toast.makeText(mainActivity.getApplicationContext(), R.string.regist_finish, Toast.LENGTH_LONG).show();
	}
}

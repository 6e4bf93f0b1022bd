/*
 * Loads shop settings through the loader support in AbstractAPI and copies two optional values
 * into ShopData. load restarts the loader under the shop-menu id with this object as its
 * callbacks. onCreateLoader adds the "sid" parameter and returns a PostLoader for the shop-menu
 * URL. loadFinish takes the resulting JSON and updates ShopData.
 */
package com.zenlanex.chain.tac07414.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.zenlanex.chain.tac07414.MenuActivity;
import com.zenlanex.chain.tac07414.R;
import com.zenlanex.chain.tac07414.ShopData;
import com.zenlanex.chain.tac07414.api.loader.PostLoader;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopAPI extends AbstractAPI {

	private MenuActivity menuActivity = null;

	public ShopAPI( MenuActivity context ){

		super( context );
		this.menuActivity = context;

	}

	/**
	 * 読み込み
	 */
	public void load(){

		// restartLoader discards any loader already under this id, so each call sends a fresh
		// request.
		this.menuActivity.getSupportLoaderManager().restartLoader( getShopMenuID(), null, this );

	}

	@Override
	public Loader<JSONObject> onCreateLoader( int id, Bundle arguments ) {

		Context context = this.menuActivity.getApplicationContext();

		// The shop id comes from string resources and is appended to the params list that
		// AbstractAPI holds.
		this.params.add( new BasicNameValuePair( "sid", context.getString(R.string.shop_main_id) ) );

		return new PostLoader( context, getShopMenuURL(), this.params );

	}

	@Override
	void loadFinish( JSONObject data ) throws JSONException {

		ShopData shopData = new ShopData(menuActivity);

		boolean flag = data.has("segment_flg");
		// setOption runs only when "segment_flg" is the string "1"; it then receives true, and "0"
		// or an absent key leaves the option untouched.
		if ( flag && data.getString("segment_flg").equals("1") ) {
			shopData.setOption(flag);

		}

		// The tracking id is optional and is written only when present.
		if(data.has("tracking_id")){
			shopData.setTrackingId(data.getString("tracking_id"));

		}
	}

	@Override
	public void onLoaderReset(Loader<JSONObject> loader){

	}

}

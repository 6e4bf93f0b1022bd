/*
 * Tells the server that a notice has been read and then ends the detail fragment's progress
 * display. load restarts the loader, onCreateLoader posts the notice identifier with act=read, and
 * loadFinish ignores the response body.
 */
package com.zenlanex.chain.tac07414.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.zenlanex.chain.tac07414.AbstractFragment;
import com.zenlanex.chain.tac07414.api.loader.PostLoader;
import com.zenlanex.chain.tac07414.fragment.PushDetail;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お知らせ既読更新APIクラス
 *
 */
public class PushStatusUpdateAPI extends AbstractAPI {

	/**
	 * コンテキストフラグメント
	 */
	private PushDetail informationDetailFragment = null;

	/**
	 * お知らせID
	 */
	private String pushId = null;
	/**
	 * Optional key; when set, it is sent in place of pushId.
	 */
	private String pushKey = null;

	/**
	 * コンストラクタ
	 * @param informationDetailFragment コンテキストエリア
	 * @param pushId お知らせID
	 * @param pushKey お知らせキー
	 */
	public PushStatusUpdateAPI(PushDetail informationDetailFragment, String pushId, String pushKey) {
		super((AbstractFragment) informationDetailFragment);
		this.informationDetailFragment = informationDetailFragment;
		this.pushId = pushId;
		this.pushKey = pushKey;
	}


	/**
	 * APIを実行します
	 */
	public void load() {
		// restartLoader makes every call send a new request instead of reusing an earlier result.
		this.informationDetailFragment.getActivity().getSupportLoaderManager().restartLoader(getPushID(), null, this);
	}

	/**
	 * ローダーを作成します
	 */
	@Override
	public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
		Context context = this.informationDetailFragment.getActivity().getApplicationContext();
		// The push key takes precedence: pid is sent only when pushKey is null, and never together
		// with pk.
		if (pushKey == null) {
			params.add(new BasicNameValuePair("pid", this.pushId));
		} else {
			params.add(new BasicNameValuePair("pk", this.pushKey));
		}
		params.add(new BasicNameValuePair("act", "read"));

		PostLoader loader = new PostLoader(context, getPushURL(), params);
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

		// プログレスを解除
		this.informationDetailFragment.finishProgress();
	}
}

/*
 * Fetches the movie list by POST through a PostLoader registered on the hosting activity's
 * LoaderManager, then turns the JSON items into MovieModel objects and hands them to the fragment.
 * load starts the loader with this object as its callbacks, onCreateLoader builds the request with
 * a limit_count of 99999, and loadFinish converts the result.
 */
package com.zenlanex.chain.tac07414.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.zenlanex.chain.tac07414.api.loader.PostLoader;
import com.zenlanex.chain.tac07414.fragment.MovieFragment;
import com.zenlanex.chain.tac07414.model.MovieModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ムービー情報APIクラス
 *
 */
public class MovieAPI extends AbstractAPI {

	/**
	 * コンテキストフラグメント
	 */
	private MovieFragment movieFragment = null;

	/**
	 * コンストラクタ
	 * @param movieFragment コンテキストエリア
	 */
	public MovieAPI(MovieFragment movieFragment) {
		super(movieFragment);
		this.movieFragment = movieFragment;
	}


	/**
	 * APIを実行します
	 */
	public void load() {
		// initLoader reuses an existing loader with the same ID and its last result, so
		// onCreateLoader runs only when the activity has none yet and repeated load calls do not
		// refetch.
		this.movieFragment.getActivity().getSupportLoaderManager().initLoader(getMovieID(), null, this);
	}

	/**
	 * ローダーを作成します
	 */
	@Override
	public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
		Context context = this.movieFragment.getActivity().getApplicationContext();
		params.add(new BasicNameValuePair("limit_count", "99999"));
		return new PostLoader(context, getMovieURL(), params);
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
		List<MovieModel> list = new ArrayList<MovieModel>();
		// A response without items still reaches setList, as an empty list; an item lacking any of
		// the four keys throws JSONException and setList is skipped.
		if (object.has("items")) {
			JSONArray items = object.getJSONArray("items");

			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				MovieModel model = new MovieModel();
				model.setId(item.getString("id"));
				model.setComment(item.getString("comment"));
				model.setImagePath(item.getString("image_path"));
				model.setMoviePath(item.getString("movie_path"));
				list.add(model);
			}

		}
		this.movieFragment.setList(list);
	}
}

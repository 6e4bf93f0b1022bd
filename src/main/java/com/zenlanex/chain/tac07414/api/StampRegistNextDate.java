/*
 * Registers or deletes the next-visit date for one shop and this device, and reports the outcome
 * to the page in the WebViewActivity by running a JavaScript callback. Both request methods build
 * a GET URL from the shop id given to the constructor and the device UUID, then queue it on a
 * Volley queue with retries turned off. They share one pair of listeners, so a delete reports
 * through the same onRegistNextDate callbacks as a register. Only statusCode "000" counts as
 * success; any other code, a missing key or a network error ends in onRegistNextDateError().
 */
package com.zenlanex.chain.tac07414.api;

import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zenlanex.chain.tac07414.R;
import com.zenlanex.chain.tac07414.WebViewActivity;
import com.zenlanex.chain.tac07414.common.DeployUtil;
import com.zenlanex.chain.tac07414.common.SharedData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 次回来店日登録API
 */
public class StampRegistNextDate {

	/**
	 * The listeners read this activity when a response arrives, for toasts, the string resource
	 * and the JavaScript callbacks.
	 */
	public WebViewActivity context = null;

	private RequestQueue rq = null;

	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject json) {
			try {
				// A toast length is set only for statusCode "801". For any other code len stays 0
				// and the server message is not shown. An empty message also suppresses the toast.
				int len = "801".equals(json.getString("statusCode")) ? Toast.LENGTH_LONG : 0;
				if (len != 0 && !json.getString("message").equals("")) {
					Toast.makeText(context, json.getString("message"), len)
							.show();
				}
				if ("000".equals(json.getString("statusCode"))) {
					context.execJS("onRegistNextDate();");
				} else {
					// Any code other than "000", "801" included, is thrown. The generic catch
					// below then shows the network-error toast and fires the error callback.
					throw new Exception(json.getString("statusCode"));
				}
			} catch (JSONException e) {
				// A missing statusCode or message key lands here. Only the error callback runs,
				// with no toast.
				context.execJS("onRegistNextDateError();");
				e.printStackTrace();
			} catch (Exception e) {
				Toast.makeText(context,
						context.getString(R.string.msg_volley_error),
						Toast.LENGTH_SHORT).show();
				context.execJS("onRegistNextDateError();");
			}
		}
	};

	private Response.ErrorListener errorlistener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError e) {
			Toast.makeText(context,
					context.getString(R.string.msg_volley_error),
					Toast.LENGTH_SHORT).show();
			context.execJS("onRegistNextDateError();");
			e.printStackTrace();
		}
	};

	private String sid = null;
	private String date = null;

	/**
	 * A null queue makes this object create its own queue from the activity. Passing a queue lets
	 * several API objects share one.
	 */
	public StampRegistNextDate(WebViewActivity context, RequestQueue rq,
			String sid, String date) {
		this.context = context;
		this.sid = sid;
		this.date = date;

		if (rq == null) {
			this.rq = Volley.newRequestQueue(this.context);
		} else {
			this.rq = rq;
		}
	}

	/**
	 * 次回来店日登録
	 */
	public void registNextDate() {

		String encodedDate;
		JsonObjectRequest request;
		String api_url;
		
		try {
			// Only the date is URL-encoded here. sid goes into the query string as given.
			encodedDate = URLEncoder.encode(this.date, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Toast.makeText(context, "エラーが発生しました。", 3000);
			e.printStackTrace();
			return;
		}

		// 次回来店日登録のAPIエンドポイント
		api_url = String.format("https://api.example/api/stamp/registnextdate?key=YOUR_API_KEY&msid=%1$s&uid=%2$s&date=%3$s",
				this.sid, SharedData.getUUID(context), encodedDate);
		// URLをログへノート
		DeployUtil.debugLog(context, "API_URL_STAMP_REGIST_NEXT_DATE", api_url);

		// Volleyを通して発行
		request = new JsonObjectRequest(api_url, null, this.responseListener,
				this.errorlistener);
		// タイムアウト時はリトライしない
		request.setRetryPolicy(new DefaultRetryPolicy(
				DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		this.rq.add(request);
		// Starts the queue after adding, so the request is dispatched even if a passed-in queue
		// was not yet running.
		this.rq.start();

	}

	/**
	 * 次回来店日削除
	 */
	public void deleteNextDate() {

		JsonObjectRequest request;
		String api_url;

		// 次回来店日削除のAPIエンドポイント
		api_url = String.format("https://api.example/api/stamp/deletenextdate?key=YOUR_API_KEY&msid=%1$s&uid=%2$s",
				this.sid, SharedData.getUUID(context));
		// URLをログへノート
		DeployUtil.debugLog(context, "API_URL_STAMP_DELETE_NEXT_DATE", api_url);

		// Volleyを通して発行
		request = new JsonObjectRequest(api_url, null, this.responseListener,
				this.errorlistener);
		// タイムアウト時はリトライしない
		request.setRetryPolicy(new DefaultRetryPolicy(
				DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// Only adds the request. Dispatch relies on the queue already running, as one from
		// Volley.newRequestQueue does.
		this.rq.add(request);

	}
}

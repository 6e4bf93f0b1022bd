/*
 * Requests the shop's ticket data for this device and, on statusCode "000", reloads the ticket
 * page in the WebViewActivity via getTicketPage(). getTicket builds a GET URL from the shop id,
 * device UUID and encoded user agent. The isLoading flag blocks a second request until either
 * listener clears it. Failures only show a toast or print a stack trace; no JavaScript callback
 * runs.
 */
package com.zenlanex.chain.tac07414.api;

import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zenlanex.chain.tac07414.WebViewActivity;
import com.zenlanex.chain.tac07414.common.DeployUtil;
import com.zenlanex.chain.tac07414.common.SharedData;
import com.zenlanex.chain.tac07414.common.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 読込API
 */
public class TicketLoadApi {

	private WebViewActivity context = null;

	private RequestQueue rq = null;
	/**
	 * True from the moment a request is queued until either listener runs. Both listeners reset it
	 * first, so a failed request still allows a new call.
	 */
	private boolean isLoading = false;
	private String shopId = null;

	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject json) {
			// Cleared before parsing, so a JSONException or a bad status code cannot leave the
			// flag set.
			isLoading = false;
			String msg = null;
			try {
				int len = "801".equals(json.getString("statusCode")) ? Toast.LENGTH_LONG : 0;
				if (len != 0 && !json.getString("message").equals("")) {
					Toast.makeText(context, json.getString("message"), len)
							.show();
				}
				if ("000".equals(json.getString("statusCode"))) {
					context.getTicketPage();
				} else {
					// The failing code is kept for the toast in the generic catch. For example,
					// "201" shows "エラー: 201".
					msg = json.getString("statusCode");
					throw new Exception();
				}
			} catch (JSONException e) {
				// A missing key only prints the stack trace; the user sees nothing.
				e.printStackTrace();
			} catch (Exception e) {
				Toast.makeText(context, "エラー: " + msg, Toast.LENGTH_LONG).show();
			}
		}
	};

	private Response.ErrorListener errorlistener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError e) {
			isLoading = false;
			e.printStackTrace();
		}
	};

	public TicketLoadApi(WebViewActivity context, RequestQueue rq,
			String shopId) {
		this.context = context;
		this.shopId = shopId;
		if (rq == null) {
			this.rq = Volley.newRequestQueue(this.context);
		} else {
			this.rq = rq;
		}
	}

	public void getTicket() {

		String url;
		JsonObjectRequest req;

		// URLを生成
		url = String.format("https://api.example/api/stamp/ticket?key=YOUR_API_KEY&msid=%1$s&uid=%2$s&ua=%3$s", this.shopId,
				SharedData.getUUID(context), StringUtil.url2encode(SharedData.getUA(context)));

		// URLをログへノート
		DeployUtil.debugLog(context, "API_URL_STAMP_TICKET_GET", url);

		// The URL is built and logged before this check, so a skipped call still writes a log
		// line.
		if (this.isLoading) {
			// 実行中であれば再度アクセスしない
			return;
		}
		// Set before the request is added, so a second call on the same thread returns early.
		this.isLoading = true;
		// Volleyを通して発行
		req = new JsonObjectRequest(url, null, this.responseListener,
				this.errorlistener);
		// タイムアウト時はリトライしない
		req.setRetryPolicy(new DefaultRetryPolicy(
				DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		this.rq.add(req);

	}
}

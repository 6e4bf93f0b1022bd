/*
 * Uses or deletes a completed stamp reward for one shop and device, and reports success to the
 * MyWebViewClient through ticketUseResult(). The activity is taken from the client's activity
 * field. load picks the endpoint from the action: "use" sends the complete id plus the code given
 * to the constructor, while any other action calls the delete endpoint without the code. Both
 * share one response listener, and the error listener does nothing.
 */
package com.zenlanex.chain.tac07414.api;

import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zenlanex.chain.tac07414.MyWebViewClient;
import com.zenlanex.chain.tac07414.WebViewActivity;
import com.zenlanex.chain.tac07414.common.DeployUtil;
import com.zenlanex.chain.tac07414.common.SharedData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 利用API
 */
public class TicketUseApi {

	private WebViewActivity context = null;
	private MyWebViewClient webViewClient = null;

	private RequestQueue rq = null;
	private String shopId = null;
	private String code = null;

	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject json) {
			String msg = null;
			try {
				int len = "801".equals(json.getString("statusCode")) ? Toast.LENGTH_LONG : 0;
				if (len != 0 && !json.getString("message").equals("")) {
					Toast.makeText(context, json.getString("message"), len)
							.show();
				}
				// statusCode "204" is checked before "000" and returns early with the wrong-code
				// toast. It never reaches the generic error toast.
				msg = json.getString("statusCode");
				if (msg.equals("204")) {
					Toast.makeText(context, "認証コードが違います。", Toast.LENGTH_LONG).show();
					return;
				}
				if ("000".equals(json.getString("statusCode"))) {
					webViewClient.ticketUseResult();
				} else {
					// Any other code reaches the catch with msg already set. For example, "301"
					// shows "エラー: 301".
					throw new Exception();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Toast.makeText(context, "エラー: " + msg, Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	private Response.ErrorListener errorlistener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError e) {
		}
	};

	public TicketUseApi(MyWebViewClient webViewClient, RequestQueue rq,
			String shopId, String code) {
		this.webViewClient = webViewClient;
		// The client's activity is read once here and used for toasts, the UUID and a new queue,
		// so it must already be set.
		this.context = this.webViewClient.activity;
		this.shopId = shopId;
		this.code = code;
		if (rq == null) {
			this.rq = Volley.newRequestQueue(this.context);
		} else {
			this.rq = rq;
		}
	}

	public void load(String action, String complete_id) {

		String url;
		JsonObjectRequest req;

		// action must be non-null. Anything other than exactly "use", "USE" included, takes the
		// delete branch.
		if (action.equals("use")) {
			// 使用
			// URLを生成
			url = String.format("https://api.example/api/stamp/usestamp?key=YOUR_API_KEY&msid=%1$s&uid=%2$s&complete_id=%3$s&code=%4$s", this.shopId,
					SharedData.getUUID(context), complete_id, this.code);
			// URLをログへノート
			DeployUtil.debugLog(context, "API_URL_STAMP_TICKET_USE", url);
		} else {
			// 削除
			// URLを生成
			url = String.format("https://api.example/api/stamp/privilegedel?key=YOUR_API_KEY&msid=%1$s&uid=%2$s&complete_id=%3$s", this.shopId,
					SharedData.getUUID(context), complete_id);
			// URLをログへノート
			DeployUtil.debugLog(context, "API_URL_STAMP_TICKET_DEL", url);
		}

		// Volleyを通して発行
		req = new JsonObjectRequest(url, null, this.responseListener,
				this.errorlistener);
		// タイムアウト時はリトライしない
		req.setRetryPolicy(new DefaultRetryPolicy(
				DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The request is only added, so dispatch relies on the queue already running.
		this.rq.add(req);

	}
}

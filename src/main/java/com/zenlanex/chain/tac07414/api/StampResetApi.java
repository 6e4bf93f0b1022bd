/*
 * Resets the stamps for one shop and device on the server, then tells the WebViewActivity page the
 * result through JavaScript callbacks. resetStamp builds a GET URL from the shop id and device
 * UUID and queues it with retries off. On statusCode "000" the response listener runs
 * onResetStamp() and then reloads the stamp page via getStampPage(). Any other outcome runs
 * onResetStampError().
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * リセットAPI
 */
public class StampResetApi {

	private WebViewActivity context = null;

	private RequestQueue rq = null;
	private String shopId = null;

	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject json) {
			// msg carries a non-"000" statusCode into the generic catch, which shows it in the
			// toast. For example, code "201" gives "エラー: 201".
			String msg = null;
			try {
				int len = "801".equals(json.getString("statusCode")) ? Toast.LENGTH_LONG : 0;
				if (len != 0 && !json.getString("message").equals("")) {
					Toast.makeText(context, json.getString("message"), len)
							.show();
				}
				if ("000".equals(json.getString("statusCode"))) {
					// The JavaScript callback runs before the stamp page is reloaded.
					context.execJS("onResetStamp();");
					context.getStampPage();
				} else {
					msg = json.getString("statusCode");
					throw new Exception();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				context.execJS("onResetStampError();");
			} catch (Exception e) {
				Toast.makeText(context,
						"エラー: " + msg, Toast.LENGTH_LONG)
						.show();
				context.execJS("onResetStampError();");
			}
		}
	};

	private Response.ErrorListener errorlistener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError e) {
			// Network errors only fire the error callback. No toast is shown here, unlike a bad
			// statusCode.
			context.execJS("onResetStampError();");
			e.printStackTrace();
		}
	};

	public StampResetApi(WebViewActivity context, RequestQueue rq,
			String shopId) {
		this.context = context;
		this.shopId = shopId;
		// A null queue is replaced by a new one built from the activity.
		if (rq == null) {
			this.rq = Volley.newRequestQueue(this.context);
		} else {
			this.rq = rq;
		}
	}

	public void resetStamp() {

		String url;
		JsonObjectRequest req;


		url = String.format("https://api.example/api/stamp/stampreset?key=YOUR_API_KEY&msid=%1$s&uid=%2$s",
				this.shopId, SharedData.getUUID(context));

		DeployUtil.debugLog(context, "API_URL_STAMP_RESET_STAMP", url);

		req = new JsonObjectRequest(url, null, this.responseListener,
				this.errorlistener);
		
		req.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The request is only added, so it relies on the queue already running.
		this.rq.add(req);

	}
}

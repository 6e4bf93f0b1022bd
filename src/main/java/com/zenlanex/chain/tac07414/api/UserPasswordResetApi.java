/*
 * Asks the server to start a password reset for the data-restore dialog and reports the result to
 * the DataRestoreDialogFragment. load builds a GET URL from the shop id, device UUID and encoded
 * user agent, appends any parameters set through setParam, and queues it without retries. Status
 * "000" calls result_mail(); any other code calls result_error().
 */
package com.zenlanex.chain.tac07414.api;

import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zenlanex.chain.tac07414.common.DeployUtil;
import com.zenlanex.chain.tac07414.common.SharedData;
import com.zenlanex.chain.tac07414.common.StringUtil;
import com.zenlanex.chain.tac07414.fragment.DataRestoreDialogFragment;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

public class UserPasswordResetApi {

	private DataRestoreDialogFragment context = null;

	private RequestQueue rq = null;
	/**
	 * Optional extra query parameters. They are read when load runs, so setParam must come before
	 * load.
	 */
	private ArrayList<NameValuePair> params = null;
	private String shopId = null;

	private Response.Listener<JSONObject> authListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject json) {
			try {
				// Only statusCode "801" with a non-empty message shows the server message as a
				// long toast.
				int len = "801".equals(json.getString("statusCode")) ? Toast.LENGTH_LONG : 0;
				if (len != 0 && !json.getString("message").equals("")) {
					Toast.makeText(context.getActivity(),
							json.getString("message"), len).show();
				}
				// 認証成功
				if ("000".equals(json.getString("statusCode"))) {
					context.result_mail();
				} else {
					context.result_error();
				}
			} catch (Exception e) {
			}
		}
	};

	private Response.ErrorListener errorlistener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError e) {
			// Network errors are only printed. The dialog gets no callback in this case, unlike a
			// non-"000" response.
			e.printStackTrace();
		}
	};

	public UserPasswordResetApi(DataRestoreDialogFragment context,
			RequestQueue rq, String shopId) {
		this.context = context;
		this.shopId = shopId;
		if (rq == null) {
			// Without a queue, one is built from the fragment's activity, so the fragment must be
			// attached when this runs.
			this.rq = Volley.newRequestQueue(this.context.getActivity());
		} else {
			this.rq = rq;
		}
	}

	public void setParam(ArrayList<NameValuePair> params) {
		this.params = params;
	}

	public void load() {

		String url;
		JsonObjectRequest req;

		// URLを生成
		url = String.format("https://api.example/api/user/password-reset?key=YOUR_API_KEY&msid=%1$s&uid=%2$s&ua=%3$s", this.shopId,
				SharedData.getUUID(context.getActivity()), StringUtil
						.url2encode(SharedData.getUA(context.getActivity())));

		if (this.params != null) {
			// Appends the pairs form-encoded and joined with "&". For example, (mail, "a@b")
			// becomes "mail=a%40b".
			url += "&" + URLEncodedUtils.format(this.params, "UTF-8");
		}

		// URLをログへノート
		DeployUtil.debugLog(context.getActivity(), "API_URL_USER_LOGIN", url);

		// Volleyを通して発行
		req = new JsonObjectRequest(url, null, this.authListener,
				this.errorlistener);
		// タイムアウト時はリトライしない
		req.setRetryPolicy(new DefaultRetryPolicy(
				DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		this.rq.add(req);

	}
}

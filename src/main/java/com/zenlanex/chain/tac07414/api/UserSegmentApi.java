/*
 * Sends the user's chosen segment values to the registration endpoint and reports the outcome to
 * an AccountDialogFragment. Pairs given to setParam before load are appended to the URL; a "000"
 * reply calls the fragment's result, any other status calls result_error, and only a network error
 * reaches ApiListener.onError.
 */
package com.zenlanex.chain.tac07414.api;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zenlanex.chain.tac07414.common.DeployUtil;
import com.zenlanex.chain.tac07414.common.SharedData;
import com.zenlanex.chain.tac07414.fragment.AccountDialogFragment;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

public class UserSegmentApi {
	private AccountDialogFragment context = null;
	private RequestQueue rq = null;
	private ArrayList<NameValuePair> params = null;
	private String shopId = null;
    public interface ApiListener {
        public void onError();
    };
	
	/**
	 * Toasts use the fragment's activity; a "801" reply with a non-empty message is toasted long
	 * before result_error is called.
	 */
	private Response.Listener<JSONObject> authListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			int toastLength = 0;
			Log.d("debug check", response.toString());
			try {
				if ("801".equals(response.getString("statusCode"))) {
					toastLength = Toast.LENGTH_LONG;
				}
				if (toastLength != 0 && !response.getString("message").equals("")) {
					 Toast.makeText(context.getActivity(), response.getString("message"), toastLength).show();
				}
				boolean isSuccess = "000".equals(response.getString("statusCode"));
				if(isSuccess) {
					context.result();
				} else {
					context.result_error();
				}
			} catch(Exception e) {
			}
		}
	};
    private Response.ErrorListener errorlistener = new Response.ErrorListener() { //inner class
        public void onErrorResponse(VolleyError error) {
            if (listener != null) {
                listener.onError();
            }
            error.printStackTrace();
        }
    };
    public ApiListener listener;

	public UserSegmentApi(AccountDialogFragment context, RequestQueue rq, String shopId, ApiListener listener) {
		this.context = context;
		this.shopId = shopId;
        this.listener = listener;
		if (rq == null) {
			this.rq = Volley.newRequestQueue(this.context.getActivity());
		} else {
			this.rq = rq;
		}
	}

	public void setParam(ArrayList<NameValuePair> params) {
		this.params = params;
	}
	
	public void load() {
		String url = String.format(
				"https://coupon-api.example/api/user/regist?key=YOUR_API_KEY&msid=%1$s&uid=%2$s",
				shopId, SharedData.getUUID(context.getActivity()));
		// Pairs are form-encoded in UTF-8 and joined with &, e.g. (gender,1),(age,30) adds
		// "&gender=1&age=30"; with no params the URL carries only msid and uid.
		if (this.params != null) {
			url += "&" +  URLEncodedUtils.format(this.params, "UTF-8");
		}
		DeployUtil.debugLog(this.context.getActivity(), "API_URL_REGIST_SEGMENT", url);
		JsonObjectRequest request = new JsonObjectRequest(url, null, authListener, errorlistener);
		// Default timeout with no retries, as in the registration request.
		request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		this.rq.add(request);
	}
}

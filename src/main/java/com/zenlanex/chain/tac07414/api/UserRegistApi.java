/*
 * Registers the device user with the coupon server during app start and handles the reply. load
 * builds a GET URL from the shop id and values read from SharedData, then queues it. authListener
 * saves the returned profile and introduce values into SharedData and may show a rating prompt
 * whose buttons send a judge through NoticeJudgeApi. Each path through both listeners ends by
 * calling callback.onFinishConnect once, if a callback is set, so the splash flow can go on.
 */
package com.zenlanex.chain.tac07414.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import com.zenlanex.chain.tac07414.common.SplashInterface;
import com.zenlanex.chain.tac07414.common.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import util.Util;

public class UserRegistApi {
    private static final String TAG = "UserRegistApi";
	private Context context = null;
	private RequestQueue rq = null;
	private String shopId = null;

	/**
	 * Runs when Volley delivers a parsed reply; a reply whose statusCode is not "000" still goes
	 * on to the introduce values and rating prompt below.
	 */
	private Response.Listener<JSONObject> authListener = new Response.Listener<JSONObject>() {
		public void onResponse(JSONObject response) {
			int isMessageStatus;
			String customError = null;
			try {
				// Only "801" shows the server message, and only when it is non-empty; since "801"
				// is not "000", such a reply then also shows the error toast with its code.
				if ("801".equals(response.getString("statusCode"))) {
					isMessageStatus = Toast.LENGTH_LONG;
				} else {
					isMessageStatus = 0;
				}
				if (isMessageStatus != 0 && !response.getString("message").equals("")) {
					 Toast.makeText(context, response.getString("message"), isMessageStatus).show();
				}
				
				// 000以外はエラー処理
				boolean isSuccess = "000".equals(response.getString("statusCode"));
				if (isSuccess) {
					// Adds one to the stored start count, e.g. 2 becomes 3. Each profile field is
					// read with getString, so a reply missing one throws JSONException and leaves
					// the fields after it unsaved.
					SharedData.setStarted(context, SharedData.getStarted(context) + 1);
                    SharedData.setName(context, response.getString("name"));
                    SharedData.setBirthDay(context, response.getString("birthday"));
                    SharedData.setGender(context, response.getString("gender"));
                    SharedData.setTel(context, response.getString("tel"));
                    SharedData.setMail(context, response.getString("mail"));
				} else {
					customError = response.getString("statusCode");
					throw new Exception();
				}
			} catch (JSONException e) {
			} catch (Exception e) {
				Toast.makeText(context, "エラー: " + customError, Toast.LENGTH_LONG).show();
			}
			
			Boolean suggestJudge = false;
			try {
				// getBoolean runs first, so a reply without suggest_judge throws before the
				// introduce values are touched: the stored type and key keep their old values and
				// no prompt is shown.
				suggestJudge = response.getBoolean("suggest_judge");
				
				// A missing introduce_type or introduce_key clears the stored value to an empty
				// string.
				if(response.has("introduce_type")) {
					SharedData.setIntroduceType(context, response.getString("introduce_type"));
					Log.i("URAPI introduce_type", response.getString("introduce_type"));
				} else {
					SharedData.setIntroduceType(context, "");
				}
				
				if (response.has("introduce_key")) {
					SharedData.setIntroduceKey(context, response.getString("introduce_key"));
					Log.i("URAPI introduce_key", response.getString("introduce_key"));
				} else {
					SharedData.setIntroduceKey(context, "");
				}
				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (suggestJudge) {
				String questText = "";
				try {
					questText = response.getString("suggest_text");
				} catch (JSONException e) {
					e.printStackTrace();
					questText = "このアプリを評価してください";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("");
				builder.setMessage(questText);
				builder.setPositiveButton("評価しない", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// NoticeのJudgeを評価しないに変えるAPI叩く
						// Judge values sent per button: 3 here, 2 for later, 1 for rate.
						new NoticeJudgeApi(context, rq, shopId, 3).load();
						// コールバック実行
						if(callback != null) callback.onFinishConnect();
					}
				});
				builder.setNeutralButton("あとで評価する", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						// NoticeのJudgeをあとで評価するに変えるAPI
						new NoticeJudgeApi(context, rq, shopId, 2).load();
						// コールバック実行
						if(callback != null) callback.onFinishConnect();
					}
				});
				// Rating sends judge 1 and passes a 2000 ms delay to Util.setTimeout for opening
				// the app's store page by market URI; the callback is called right away, not after
				// the delay.
				builder.setNegativeButton("評価する", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new NoticeJudgeApi(context, rq, shopId, 1).load();
						
						// 少し待ってからストアのアプリページを開く
						Util.setTimeout(new Runnable() {
							public void run() {
								// The cast below needs context to be an Activity.
								Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								 ((Activity)context).startActivity(i);
							}
						}, 2000);
						
						// コールバック実行
						if(callback != null) callback.onFinishConnect();
					}
				});
				// suggestJudge is always true in this branch, so the prompt can be cancelled,
				// which reaches the cancel listener.
				builder.setCancelable(suggestJudge);
				// Back or a tap outside closes the prompt without a judge, and the start goes on.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if(callback != null) callback.onFinishConnect();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				// コールバック実行
				if(callback != null) callback.onFinishConnect();
			}
		}
	};
	
	private Response.ErrorListener errorlistener = new Response.ErrorListener() { //inner class
		public void onErrorResponse(VolleyError error) {
			error.printStackTrace();
			// The start goes on without the registration.
			if(callback != null) callback.onFinishConnect();
		}
	};
	
	/**
	 * Public and may be null; each listener checks it before calling onFinishConnect.
	 */
	public SplashInterface callback;

	public UserRegistApi(Context context, RequestQueue rq, String shopId, SplashInterface callback) {
		this.context = context;
		this.shopId  = shopId;
		this.callback = callback;
		if (rq == null) {
			this.rq = Volley.newRequestQueue(this.context);
		} else {
			this.rq = rq;
		}
	}
	
	public void load() {
        String registration_token = SharedData.getRegistrationId(context);
        Log.i(TAG, "User Regist API GCM Registration Token: " + registration_token);
        Log.i(TAG, "Introduce key " + SharedData.getIntroduceKey(context));
        // Positional arguments fill msid, uid, rid, ua and introduce_key in that order; only the
        // user agent goes through StringUtil.url2encode, the others are inserted as stored.
        String url = String.format(
            "https://coupon-api.example/api/user/regist?key=YOUR_API_KEY&msid=%1$s&uid=%2$s&rid=%3$s&ua=%4$s&introduce_key=%5$s",
            shopId, SharedData.getUUID(context), registration_token, StringUtil.url2encode(SharedData.getUA(context)),
            SharedData.getIntroduceKey(context));
		DeployUtil.debugLog(context, "API_URL_URL_REGIST", url);
		JsonObjectRequest request = new JsonObjectRequest(url, null, authListener, errorlistener);
		// 2500 ms timeout with no retries. A network failure reaches errorlistener, which prints
		// the trace and calls the callback.
		request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		// The request is sent asynchronously; load returns at once and the outcome arrives through
		// the two listeners.
		this.rq.add(request);
	}
}

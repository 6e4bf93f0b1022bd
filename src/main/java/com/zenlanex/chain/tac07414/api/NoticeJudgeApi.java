/*
 * Sends a notification-subscription judgement for this device to the server with Volley and
 * reports the outcome in toasts. load builds a URL holding the device UUID and the judge value,
 * sends it once with no retries, and authListener or errorlistener handles the reply.
 */
package com.zenlanex.chain.tac07414.api;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zenlanex.chain.tac07414.common.DeployUtil;
import com.zenlanex.chain.tac07414.common.SharedData;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 通知購読API
 */
public class NoticeJudgeApi {

	private Context context = null;
	private RequestQueue rq = null;
	private String shopId = null;
	private int judge = 0;

	public NoticeJudgeApi(Context context, RequestQueue rq, String shopId, int judge) {
		this.context = context;
		this.shopId = shopId;
		this.judge = judge;

		// With no queue given, a new Volley queue is made from the context; otherwise requests
		// share the caller's queue.
		if (rq == null) {
			this.rq = Volley.newRequestQueue(this.context);
		} else {
			this.rq = rq;
		}
	}

	/**
	 * APIを実行します
	 */
	public void load() {

		// URL生成
		final String url = String.format(
				"https://api.example/api/notice/judge?key=API_KEY&uid=%1$s&state=%2$s",
				SharedData.getUUID(this.context),
				this.judge
				);

		// The URL built above carries the UUID as uid and judge as state, formatted as decimal
		// text, so a judge of 1 gives state=1; with a null body the request goes out as a GET.
		DeployUtil.debugLog(this.context, "API_URL_JUDGE", url);

		// リクエスト生成
		JsonObjectRequest jsonObjReq =
				new JsonObjectRequest(
						url,
						null,
						this.authListener,
						this.errorlistener);

		//リトライポリシーを設定
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		this.rq.add(jsonObjReq);
	}

	/**
	 * APIの通信が正常に完了した時に実行されるハンドラ
	 */
	private Response.Listener<JSONObject> authListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			String statusCode = "";
			try {
				// メッセージが設定されていれば表示
				statusCode = response.getString("statusCode");
				// Status 801 with a non-empty message shows that message, always as LENGTH_LONG
				// since is_message is true inside the branch; because the next check wants 000, an
				// 801 reply then also shows "エラー: 801".
				boolean is_message = "801".equals(statusCode);
				if (is_message && !response.getString("message").equals("")) {
					Toast toast = Toast.makeText(context, response.getString("message"), is_message ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
					toast.show();
				}
				boolean result = "000".equals(statusCode);
				if (result) {

				} else {
					// Any status other than 000 lands in the generic catch and shows the error
					// toast; a missing statusCode key, or a missing message key on 801, raises
					// JSONException instead, which shows nothing.
					throw new Exception();
				}
			} catch (JSONException e) {
			} catch(Exception e) {
				String message = "エラー: " + statusCode;
				Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
				toast.show();
			}
		}
	};

	/**
	 * APIの通信に失敗した時に実行されるハンドラ
	 */
	private Response.ErrorListener errorlistener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError e) {
			// Network and HTTP failures are only printed, and the user gets no toast.
			e.printStackTrace();
		}
	};
}

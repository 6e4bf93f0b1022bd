/*
 * Fetches one push notification's details, marking it read through act=read, and shows the linked
 * content in the activity's WebView or in an outside app. load builds the URL from the device
 * UUID, the URL-encoded user agent, the push key and uplid, and the isLoading flag lets only one
 * request be in flight; both listeners clear that flag.
 */
package com.zenlanex.chain.tac07414.api;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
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
 * 通知詳細取得API
 *
 */
public class PushDetailApi {

	/**
	 * コンテキストActivity
	 */
	private WebViewActivity context = null;

	/**
	 * RequestQueue
	 */
	private RequestQueue rq = null;

	/**
	 * Webview
	 */
	private WebView webview = null;

	/**
	 * APIが読み込み中か否か
	 */
	private boolean isLoading = false;


	/**
	 * コンストラクタ
	 * @param context コンテキストActivity
	 * @param rq RequestQueue
	 * @param webview Webview
	 */
	public PushDetailApi(WebViewActivity context, RequestQueue rq, WebView webview) {
		this.context = context;
		this.webview = webview;

		if (rq == null) {
			this.rq = Volley.newRequestQueue(this.context);
		} else {
			this.rq = rq;
		}

	}

	/**
	 * APIを実行します
	 */
	public void load(String pushKey, String uplid) {

		// URL生成
		final String url = String.format(
				"https://api.example/api/push/detail?key=API_KEY&uid=%1$s&ua=%2$s&pk=%3$s&act=%4$s&uplid=%5$s",
				SharedData.getUUID(this.context),
				StringUtil.url2encode(SharedData.getUA(this.context)),
				pushKey,
				"read",
				uplid
				);

		// The URL is built and logged even when the request is then skipped because one is already
		// running.
		DeployUtil.debugLog(this.context, "API_URL_PUSH_DETAIL", url);

		// 既に通信していないか確認
		if (!this.isLoading) {

			// 通信フラグをON
			this.isLoading = true;

			// リクエスト生成
			JsonObjectRequest jsonObjReq =
					new JsonObjectRequest(
							url,
							null,
							this.responseListener,
							this.errorlistener);

			//リトライポリシーを設定
			jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

			// The request is sent once with the default timeout and no retries; a load call made
			// before the reply arrives is dropped, not queued.
			this.rq.add(jsonObjReq);
		}
	}


	/**
	 * APIの通信が正常に完了した時に実行されるハンドラ
	 */
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			// 通信フラグをOFF(通信完了)
			isLoading = false;
			String statusCode = null;

			try {
				// メッセージが設定されていれば表示
				statusCode = response.getString("statusCode");
				// The 801 message is only a notice: no status is checked for success, so any reply
				// holding contents_type and link still opens its content.
				boolean is_message = "801".equals(statusCode);
				if (is_message && response.has("message")) {
					Toast toast = Toast.makeText(context, response.getString("message"), is_message ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
					toast.show();
				}
		
				//ニュース詳細をロード
				String contentsType = response.getString("contents_type");
				String loadUrl = response.getString("link");
				// 種類が3・4の場合は外部で開き、それ以外はWebviewでロード
				if (
						contentsType.equals("3")
						||
								contentsType.equals("4")
						) {
					// Types 3 and 4 open the link through ACTION_VIEW; every other type, including
					// an unknown one, loads into the WebView.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(loadUrl));
					// Started from the application context, so it opens in a task of its own.
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					context.getApplicationContext().startActivity(intent);
				} else {
					webview.loadUrl(StringUtil.null2string(loadUrl));
				}
			} catch (JSONException e) {
				// A missing statusCode, contents_type or link is only printed, and nothing is
				// shown to the user.
				e.printStackTrace();
			} catch(Exception e) {
				// Reached by failures other than JSON ones, such as ActivityNotFoundException when
				// no app can handle the link.
				String message = "エラー: " + statusCode + "  "  + e.getMessage();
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
		public void onErrorResponse(VolleyError error) {
			isLoading = false;
		}
	};
}

package com.zenlanex.chain.tac07414.api;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.zenlanex.chain.tac07414.CustomRequest;
import com.zenlanex.chain.tac07414.MenuActivity;
import com.zenlanex.chain.tac07414.StampCodeAuthActivity;
import com.zenlanex.chain.tac07414.WebViewActivity;
import com.zenlanex.chain.tac07414.common.DeployUtil;
import com.zenlanex.chain.tac07414.common.SharedData;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ポイントカードバーコード作成APIクラス
 *
 */
public class PointBarcodeApi {
	/**
	 * 次のActivity
	 */
	private StampCodeAuthActivity contextCode = null;

	
	/**
	 * コンテキストActivity
	 */
	private Object activity = null;

	/**
	 * コンテキスト
	 */
	private Context context = null;

	/**
	 * RequestQueue
	 */
	private RequestQueue rq = null;

	/**
	 * 店舗ID
	 */
	private String shopId = null;

	/**
	 * バーコード画像種類
	 */
	private String type = "0";



	/**
	 * コンストラクタ
	 * @param activity コンテキストActivity
	 * @param rq RequestQueue
	 * @param shopId 店舗ID
	 */
	public PointBarcodeApi(Context activity, RequestQueue rq, String shopId) {
		// The caller is stored as Object and later told apart by class name. context holds the
		// same instance.
		this.activity = activity;
		this.context = activity;
		this.shopId = shopId;
		// A null queue is replaced by a new one built from the caller.
		if (rq == null) {
			this.rq = Volley.newRequestQueue(activity);
		} else {
			this.rq = rq;
		}
	}


	/**
	 * APIを実行します
	 */
	public void load(String barcodeNumber, String barcodeType) {

		// URL生成
		final String url = String.format(
				"https://api.example/api/point/barcode?key=API_KEY&msid=%1$s&uid=%2$s&barcode=%3$s&barcode_type=%4$s",
				shopId,
				SharedData.getUUID(this.context),
				barcodeNumber,
				barcodeType
				);

		DeployUtil.debugLog(this.context, "API_URL_POINT_BARCODE", url);

		// APIを実行
		this.callApi(url);
	}

	/**
	 * ポイントカードバーコードAPIをコールする
	 * @param url APIのURL
	 */
	private void callApi(String url){

		// POST用のデータ送受信クラス
		HashMap<String, String> param = new HashMap<String, String>();

		// POSTリクエスト
		// POST with an empty body. All parameters travel in the URL query built in load().
		CustomRequest pointcardbarcodeApi = new CustomRequest(Method.POST, url,
				param, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// 結果を処理
				result(response);
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// エラーの場合は、呼び出し元に通知
				Log.e("onFail", error.toString());
				// Callers are matched by a substring of the class name. Only MenuActivity and
				// WebViewActivity are notified, and any other caller gets just the log entry.
				String className = activity.getClass().getName();
				if (className.contains("MenuActivity")) {
					((MenuActivity)activity).apiFail();
				} else if (className.contains("WebViewActivity")) {
					((WebViewActivity)activity).apiFail();
				}

			}
		});

		this.rq.add(pointcardbarcodeApi);
	}

	/**
	 * APIコールの結果
	 * @param response
	 */
	private void result(JSONObject response){

		Log.i("onResponse: ", response.toString());
		String statusCode = null;

		try {
			// A missing statusCode throws JSONException, which is only printed, and no caller is
			// notified. Any code but "000" shows the error toast below.
			statusCode = response.getString("statusCode");
			if (!"000".equals(statusCode)) {
				throw new Exception();
			}

			// 呼び出し元に応じて結果を通知
			String className = activity.getClass().getName();
			if (className.contains("MenuActivity")) {
				((MenuActivity)activity).barcode_result();
			} else if (className.contains("WebViewActivity")) {
				((WebViewActivity)activity).barcode_result();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception e) {
			// Reached by an error status code and by non-JSON exceptions such as a failed cast.
			Toast toast = Toast.makeText(context, "スタンプコードエラー: " + statusCode, Toast.LENGTH_LONG);
			toast.show();
			Log.e("スタンプコードエラー:", e.toString());
		}
	}

}

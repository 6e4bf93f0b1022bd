/*
 * Registers this device's push registration id with the server and, when the server accepts it,
 * stores the profile fields it returns and opens the menu screen. load first saves the
 * registration id and increments the start counter in SharedData. It then builds a form POST whose
 * values are read back from SharedData and sends it with a blocking DefaultHttpClient call, so
 * load does not return until the response has been handled. On HTTP 200 the handler parses the
 * JSON body, writes name, birthday, gender, tel and both introduce fields into SharedData, then
 * calls execMenu. Any other status, or a transport failure, surfaces from load as a
 * RuntimeException.
 */
package com.zenlanex.chain.tac07414.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.zenlanex.chain.tac07414.MenuActivity;
import com.zenlanex.chain.tac07414.R;
import com.zenlanex.chain.tac07414.common.SharedData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistTokenAPI {

	/**
	 * Set once in the constructor; load reads registrationId and url, and the response handler and
	 * execMenu use context.
	 */
	private Context context = null;
	private String url = null;
	private String registrationId = null;

	public RegistTokenAPI(Context context, String registrationId){
		this.context = context;
		this.registrationId = registrationId;
		// The URL carries the API key from string resources and a fixed isFcm=1 query flag; it is
		// built once per instance.
		this.url = "https://api.service.example/api/user/regist/?key=" + context.getResources().getText(R.string.api_key).toString() + "&isFcm=1";
	}

	/**
	 * 読み込み
	 */
	public void load(){

		//registrationId保存
		SharedData.setRegistrationId(context, this.registrationId);

		//回数保存
		SharedData.setStarted( context, SharedData.getStarted(context) + 1 );

		//リソース
		Resources res = this.context.getResources();

		// The form values are read back from SharedData, so "rid" is the id just saved above and
		// "introduce_key" is the stored value from before this response replaces it.
		HttpPost request = new HttpPost(this.url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Log.d("uid", SharedData.getUUID(this.context));
		Log.d("rid", SharedData.getRegistrationId(this.context));
		params.add(new BasicNameValuePair("uid", SharedData.getUUID(this.context)));
		params.add(new BasicNameValuePair("rid", SharedData.getRegistrationId(this.context)));
		params.add(new BasicNameValuePair("ua", SharedData.getUA(this.context)));
		params.add(new BasicNameValuePair("msid", res.getText(R.string.shop_main_id).toString()));
		params.add(new BasicNameValuePair("introduce_key", SharedData.getIntroduceKey(this.context)));
		try {

			request.setEntity(new UrlEncodedFormEntity(params));

		} catch (UnsupportedEncodingException e) {
			// A missing form encoding is turned into an unchecked exception, so load never sends a
			// request without a body.
			throw new RuntimeException(e);
		}

		DefaultHttpClient httpClient = new DefaultHttpClient();

		try {

			// The handler runs inside execute, so all SharedData writes and the menu launch happen
			// before execute returns; the String it returns is not used by load.
			httpClient.execute(request, new ResponseHandler<String>() {
				public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

					switch (response.getStatusLine().getStatusCode()) {

						case HttpStatus.SC_OK:{
							// Stays empty if the body cannot be parsed as JSON.
							String statusCode = "";
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							response.getEntity().writeTo(out);

							// getString throws when a key is missing and the fields are set in
							// order, so a body without "gender" leaves name and birthday saved
							// while gender, tel and both introduce fields keep their old values.
							try {
								//JSONを解析する
								JSONObject jsonObject = new JSONObject(out.toString());
								//ステータスを解析する
								statusCode = jsonObject.getString("statusCode");

								//名前をセット
								SharedData.setName(context, jsonObject.getString("name"));
								//生年月日をセット
								SharedData.setBirthDay(context, jsonObject.getString("birthday"));
								//性別をセット
								SharedData.setGender(context, jsonObject.getString("gender"));
								//電話番号をセット
								SharedData.setTel(context, jsonObject.getString("tel"));

								//友達紹介タイプをセット
								if (jsonObject.has("introduce_type")) {
									SharedData.setIntroduceType(context, jsonObject.getString("introduce_type"));
									Log.i("RTAPI introduce_type", jsonObject.getString("introduce_type"));
								} else {
									// A missing key clears the stored type to an empty string
									// instead of keeping the previous one.
									SharedData.setIntroduceType(context, "");
								}

								//友達紹介キーをセット
								if (jsonObject.has("introduce_key")) {
									SharedData.setIntroduceKey(context, jsonObject.getString("introduce_key"));
									Log.i("RTAPI introduce_key", jsonObject.getString("introduce_key"));
								} else {
									// Same rule for the key: a response without "introduce_key"
									// empties the stored key.
									SharedData.setIntroduceKey(context, "");
								}

							} catch (JSONException e) {
								// A parse failure is only printed; the menu is still opened below.
								e.printStackTrace();
							}

							//メニューActivity呼び出し
							execMenu();

							return statusCode;
						}

						case HttpStatus.SC_NOT_FOUND:
							// A 404 gets the same communication-error message as every other
							// non-200 status.
							throw new RuntimeException(context.getResources().getText(R.string.communication_error).toString());

						default:
							throw new RuntimeException(context.getResources().getText(R.string.communication_error).toString());

					}

				}
			});

		} catch (ClientProtocolException e) {
			// Protocol and I/O failures from execute are rethrown unchecked, after the finally
			// block below has run.
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// A new client is created on each load, and its connections are shut down here on both
			// success and failure.
			httpClient.getConnectionManager().shutdown();
		}

	}

	/**
	 * メニュー起動
	 */
	private void execMenu(){

		//FLAG_ACTIVITY_NEW_TASK:新しいタスクで起動
		// FLAG_ACTIVITY_CLEAR_TOP:上にあるActivityをClose
		Intent notifyIntent = new Intent(context, MenuActivity.class);
		// NEW_TASK lets the activity start from a non-Activity context; CLEAR_TOP closes any
		// activities above an existing MenuActivity.
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Request code 0 and no PendingIntent flags; sending it immediately starts MenuActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);

		try {

			pendingIntent.send();

		} catch (PendingIntent.CanceledException e) {
			// If the PendingIntent was cancelled, the menu is not opened and the failure is only
			// printed.
			e.printStackTrace();
		}

	}

}

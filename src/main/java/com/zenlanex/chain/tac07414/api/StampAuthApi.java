/*
 * Sends a stamp-authentication request and returns the outcome to the activity that asked for it.
 * Which constructor runs sets the method code in type ("1" code, "2" QR, "3" beacon, "4" Wi-Fi)
 * and stores the caller in that method's own field. load(code) and loadWifi go through callApi,
 * which has a 10 s timeout and no retries. The beacon overload of load goes through
 * callApiFromBeacon, which sets no retry policy and reports every failure to the Bluetooth
 * activity. Both paths send results to result, which reads the same four values for every type and
 * hands them to the stored activity.
 */
package com.zenlanex.chain.tac07414.api;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.zenlanex.chain.tac07414.CustomRequest;
import com.zenlanex.chain.tac07414.MenuActivity;
import com.zenlanex.chain.tac07414.StampBluetoothActivity;
import com.zenlanex.chain.tac07414.StampCodeAuthActivity;
import com.zenlanex.chain.tac07414.StampWifiActivity;
import com.zenlanex.chain.tac07414.WebViewActivity;
import com.zenlanex.chain.tac07414.common.DeployUtil;
import com.zenlanex.chain.tac07414.common.SharedData;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StampAuthApi {

    private StampCodeAuthActivity contextCode = null;
    private StampBluetoothActivity contextBluetooth = null;
    private StampWifiActivity contextWifi = null;
    /**
     * Holds the QR caller as a plain Object; later it is cast to MenuActivity or WebViewActivity
     * according to its class name.
     */
    private Object contextQR = null;
    private Context context = null;
    private RequestQueue rq = null;
    private String shopId = null;
    //1:コード認証 2:QR認証 3:ビーコン 4:WIFI
    private String type = "0";

    /**
     * The Context overload marks the instance as QR; overload resolution sends the three stamp
     * activity types to their own, more specific constructors, so passing a MenuActivity ends up
     * here with type "2".
     */
    public StampAuthApi(Context context, RequestQueue rq, String shopId){
        this.contextQR = context;
        this.context = context;
        this.shopId = shopId;
        this.type = "2";
        // A null queue makes this instance create its own; otherwise the caller's shared queue is
        // used.
        if (rq == null) {
            this.rq = Volley.newRequestQueue(context);
        } else {
            // 共通の物を使用
            this.rq = rq;
        }
    }

    public StampAuthApi(StampBluetoothActivity context, RequestQueue rq, String shopId){
        this.contextBluetooth = context;
        this.context = context;
        this.shopId = shopId;
        // Beacon authentication; the beacon overload of load expects an instance made with this
        // constructor.
        this.type = "3";
        if (rq == null) {
            this.rq = Volley.newRequestQueue(this.contextBluetooth);
        } else {
            // 共通の物を使用
            this.rq = rq;
        }
    }

    public StampAuthApi(StampCodeAuthActivity context, RequestQueue rq, String shopId){
        this.contextCode = context;
        this.context = context;
        this.shopId = shopId;
        // Code authentication.
        this.type = "1";

        if (rq == null) {
            this.rq = Volley.newRequestQueue(this.contextCode);
        } else {
            // 共通の物を使用
            this.rq = rq;
        }
    }

    public StampAuthApi(StampWifiActivity context, RequestQueue rq, String shopId){
        this.contextWifi = context;
        this.context = context;
        this.shopId = shopId;
        // Wi-Fi authentication.
        this.type = "4";

        if (rq == null) {
            this.rq = Volley.newRequestQueue(this.contextWifi);
        } else {
            // 共通の物を使用
            this.rq = rq;
        }
    }

    /**
     * queueに追加メソッド(コード認証)
     */
    public void load(String code){

        // The code goes into the URL as given, together with the method type and the stamp
        // sequence number stored in SharedData.
        String urlFormat = "https://api.service.example/api/stamp/codestamp?key=YOUR_API_KEY&msid=%1$s&uid=%2$s&code=%3$s&type=%4$s&seq=%5$s";
        String key_url = String.format( urlFormat,
                this.shopId,
                SharedData.getUUID(this.context),
                code,
                this.type,
                SharedData.getStampSeq(this.context));
        DeployUtil.debugLog(context, "API_URL_STAMP_AUTH_CODE", key_url);
        callApi(key_url);
    }

    /**
     * queueに追加メソッド(ビーコン)
     */
    public void load(String uuid, String major_id, String minor_id){

        // The beacon's uuid, major and minor ids take the place of the code used by the other
        // requests.
        String urlFormat = "https://api.service.example/api/stamp/codestamp?key=YOUR_API_KEY&msid=%1$s&uid=%2$s&uuid=%3$s&major_id=%4$s&minor_id=%5$s&type=%6$s&seq=%7$s";
        String key_url = String.format( urlFormat,
                this.shopId,
                SharedData.getUUID(this.context),
                uuid,
                major_id,
                minor_id,
                this.type,
                SharedData.getStampSeq(this.context));
        DeployUtil.debugLog(context, "API_URL_STAMP_AUTH_BLUETOOTH", key_url);
        callApiFromBeacon(key_url);
    }

    /**
     * queueに追加メソッド(wifi)
     */
    public void loadWifi(String ssid){

        // The network SSID takes the place of the code.
        String urlFormat = "https://api.service.example/api/stamp/codestamp?key=YOUR_API_KEY&msid=%1$s&uid=%2$s&ssid=%3$s&type=%4$s&seq=%5$s";
        String key_url = String.format( urlFormat,
                this.shopId,
                SharedData.getUUID(this.context),
                ssid,
                this.type,
                SharedData.getStampSeq(this.context));
        DeployUtil.debugLog(context, "API_URL_STAMP_AUTH_WIFI", key_url);
        callApi(key_url);
    }

    private void callApi(final String key_url){

        //リクエスト送信
        HashMap<String,String> mParams = new HashMap<String, String>();

        CustomRequest jsonObjectRequest = new CustomRequest(
                Request.Method.POST,
                key_url,
                mParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        result(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("onFail", error.toString());
                        // Failures go to the apiFail of the activity that matches the type.
                        if(type.equals("1")){
                            contextCode.apiFail();
                        } else if(type.equals("2")) {
                            // A QR caller whose class name contains neither "MenuActivity" nor
                            // "WebViewActivity" receives no failure callback.
                            String context_str = contextQR.getClass().getName();
                            if (context_str.contains("MenuActivity")) {
                                ((MenuActivity) contextQR).apiFail();
                            } else if (context_str.contains("WebViewActivity")) {
                                ((WebViewActivity) contextQR).apiFail();
                            }
                        } else if(type.equals("3")){
                            contextBluetooth.apiFail();
                        } else if(type.equals("4")){
                            contextWifi.apiFail();
                        }
                    }
                }
        );
        // 10000 ms timeout and zero retries, so a slow server reaches the error listener after a
        // single attempt.
        jsonObjectRequest.setRetryPolicy( new DefaultRetryPolicy( 10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ) );
        this.rq.add(jsonObjectRequest);
    }

    private void callApiFromBeacon(final String key_url){

        //リクエスト送信
        HashMap<String,String> mParams = new HashMap<String, String>();

        CustomRequest jsonObjectRequest = new CustomRequest(
                Request.Method.POST,
                key_url,
                mParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        result(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("onFail", error.toString());
                        // Always reports to the Bluetooth activity, whatever type this instance
                        // has.
                        contextBluetooth.apiFail();
                    }
                }
        );
        // No retry policy is set here, unlike callApi.
        this.rq.add(jsonObjectRequest);
    }

    /**
     * For each type, "statusCode" is required while "total", "remaining" and "comp_flg" default to
     * 0, 0 and false; for example {"statusCode":"000","total":5} becomes result("000", 5, 0,
     * false).
     */
    private void result(JSONObject response){

        Log.i("onResponse: ", response.toString());

        boolean compFlg = false;
        String code = null;
        int total = 0;
        int remaining = 0;

        if(this.type.equals("1")){

            try {
                // A missing statusCode or a mistyped field throws JSONException, which is only
                // printed, and the activity is not called.
                code = response.getString("statusCode");

                if (response.has("total")) {
                    total = response.getInt("total");
                }

                if (response.has("remaining")) {
                    remaining = response.getInt("remaining");
                }

                compFlg = false;
                if (response.has("comp_flg")) {
                    compFlg = response.getBoolean("comp_flg");
                }

                this.contextCode.result(code, total, remaining, compFlg);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e){
                // Other exceptions, including ones thrown from the activity's result, become a
                // long toast with the status code already read.
                Toast.makeText(this.context, "スタンプコードエラー: " + code, Toast.LENGTH_LONG).show();
                Log.e("スタンプコードエラー:", e.toString());
            }

        } else {

            if(this.type.equals("2")){

                try {
                    code = response.getString("statusCode");

                    if (response.has("total")) {
                        total = response.getInt("total");
                    }

                    if (response.has("remaining")) {
                        remaining = response.getInt("remaining");
                    }

                    if (response.has("comp_flg")) {
                        compFlg = response.getBoolean("comp_flg");
                    }

                    // The QR caller is told apart by class name, as in the failure listener; any
                    // other class gets no result.
                    String context_str = this.contextQR.getClass().getName();

                    if(context_str.contains("MenuActivity")) {
                        ((MenuActivity)this.contextQR).result(code, total, remaining, compFlg);
                    } else if(context_str.contains("WebViewActivity")) {
                        ((WebViewActivity)this.contextQR).result(code, total, remaining, compFlg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    Toast.makeText(this.context, "エラー: " + code, Toast.LENGTH_LONG).show();

                }

            } else if(this.type.equals("3")){
                try {
                    code = response.getString("statusCode");

                    if (response.has("total")) {
                        total = response.getInt("total");
                    }

                    if (response.has("remaining")) {
                        remaining = response.getInt("remaining");
                    }

                    compFlg = false;
                    if (response.has("comp_flg")) {
                        compFlg = response.getBoolean("comp_flg");
                    }

                    this.contextBluetooth.result(code, total, remaining, compFlg);

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    // The beacon case also puts the exception's message in the toast.
                    Toast.makeText(this.context, "エラー: " + code + "  " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            } else if(this.type.equals("4")){
                try {
                    code = response.getString("statusCode");

                    if (response.has("total")) {
                        total = response.getInt("total");
                    }

                    if (response.has("remaining")) {
                        remaining = response.getInt("remaining");
                    }

                    compFlg = false;
                    if (response.has("comp_flg")) {
                        compFlg = response.getBoolean("comp_flg");
                    }

                    // The Wi-Fi case fills and reports the same four values as the code case.
                    this.contextWifi.result(code, total, remaining, compFlg);

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    Toast.makeText(this.context, "エラー: " + code, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}

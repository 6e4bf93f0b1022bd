/*
 * Fetches one shop's details with a Volley GET and replaces that shop's row in the local master
 * table. load builds the URL from the shop id, the stored UUID and the URL-encoded user agent, and
 * queues the request only when no earlier one is pending. The success and error listeners both
 * clear isLoading, which re-enables load. On status "000" the success listener deletes the row
 * with the shop's id, inserts the values from the response, and asks WebViewActivity to set a
 * marker when none was supplied.
 */
package com.zenlanex.chain.tac07414.api;

import android.content.ContentResolver;
import android.content.ContentValues;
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
import com.zenlanex.chain.tac07414.db.DataProvider;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopApiV1 {

  private WebViewActivity context = null;
  private RequestQueue rq = null;
  private Marker marker = null;
  /**
   * Set when a request is queued and cleared by either listener, so repeated load calls make at
   * most one request at a time.
   */
  private boolean isLoading = false;
  private String shopId = null;



	public ShopApiV1( WebViewActivity context, RequestQueue rq, Marker marker, String shopId ) {
    this.context = context;
    this.marker = marker;
    this.shopId = shopId;

    // A null queue makes this instance create its own; otherwise the caller's shared queue is
    // used.
    if (null == rq) {
      this.rq = Volley.newRequestQueue(this.context);
    } else {
      // 共通の物を使用
      this.rq = rq;
    }
  }


  /**
   * queueに追加メソッド
   */
  public void load(){
    // Only the user agent is URL-encoded, since it may hold spaces; the shop id and UUID go in as
    // they are.
    String urlFormat = "https://api.service.example/api/shop/detail?key=YOUR_API_KEY&sid=%1$s&uid=%2$s&ua=%3$s";
    String key_url = String.format( urlFormat,
            this.shopId,
            SharedData.getUUID(this.context),
            StringUtil.url2encode(SharedData.getUA(this.context))
    );
    DeployUtil.debugLog(this.context, "API_URL_SHOP_DETAIL", key_url);

    // While a request is pending, a second load call only logs its URL and returns.
    if( !this.isLoading){
      this.isLoading = true;
      // A null request body makes this a GET.
      JsonObjectRequest jsObjRequest = new JsonObjectRequest( key_url , null, this.responseListener, this.errorlistener);
      // Zero retries, so a single timeout goes straight to the error listener.
      jsObjRequest.setRetryPolicy( new DefaultRetryPolicy( DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ) );
      this.rq.add(jsObjRequest);
    }
  }

  private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
    @Override
    public void onResponse(JSONObject response) {
      // Cleared before parsing, so a malformed response still allows the next load.
      isLoading = false;
      try {
        // Only a "801" response shows its message, as a long toast.
        int duration = "801".equals(response.getString("statusCode"))? Toast.LENGTH_LONG:Toast.LENGTH_SHORT;

        if (Toast.LENGTH_LONG == duration && response.has("message")) {
          Toast.makeText(context, response.getString("message"), duration).show();
        }

        // Only status "000" changes the database; other codes end after the optional toast.
        if ("000".equals( response.getString("statusCode") )) {

          // マスタデータ削除
          ContentResolver cr = context.getContentResolver();
          // The delete matches the shop id this object was created with, but the inserted "id" is
          // taken from the response.
          StringBuilder where = new StringBuilder();
          where.append("id");
          where.append(" = ");
          where.append( StringUtil.singlequote( shopId ));
          // Delete-then-insert acts as a replace; if a getString below throws, the old row is gone
          // and nothing is inserted.
          cr.delete(DataProvider.URI_M_SHOP, where.toString(), null);

          // マスタ登録
          ContentResolver cr2 = context.getContentResolver();
          ContentValues cv = new ContentValues();
          cv.put("id", response.getString("id"));
          cv.put("name", response.getString("name"));
          cv.put("description", response.getString("description"));
          cv.put("address1", response.getString("address1"));
          cv.put("address2", response.getString("address2"));
          cv.put("lat", response.getString("lat"));
          cv.put("lng", response.getString("lng"));
          cv.put("app_version", response.getString("app_version"));
          cv.put("download_url", response.getString("download_url"));
					cv.put("reserve_url", response.getString("reserve_url"));
          // tracking_idを取得
          if (response.has("tracking_id")) {
						// tracking_id is optional and is written only when present.
						cv.put("tracking_id", response.getString("tracking_id"));
          }

          cr2.insert(DataProvider.URI_M_SHOP, cv);

          if (null == marker) {
            // Runs only when no marker was passed to the constructor, after the new row is in
            // place.
            context.setMarker();
          }
        }

      } catch (JSONException ex) {
        // A missing key is printed; any other exception is dropped without notice.
        ex.printStackTrace();
      } catch (Exception ex) {

      }
    }
  };

  private Response.ErrorListener errorlistener = new Response.ErrorListener() {
    @Override
    public void onErrorResponse(VolleyError error) {
      // Failures only re-enable load; nothing is shown to the user.
      isLoading = false;
    }
  };

}

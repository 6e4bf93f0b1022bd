/*
 * Shows the shops near the user on the activity's shared map. onActivityCreated hides the title,
 * shows a navigation button and posts a shop request with base parameters plus the current
 * position as "geo". shopListener turns the returned items into ShopModel entries, adds one marker
 * each, takes the first as nearest and centres on it. A marker tap changes nearest to the shop
 * whose name matches the marker title. The navigation button starts turn-by-turn navigation to
 * nearest. An info window tap opens the shop's URL in a WebFragment, or WebViewActivity when no
 * URL is set. onDestroyView detaches the shared map layout.
 */
package com.zenlanex.chain.tac07414.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenlanex.chain.tac07414.AbstractFragment;
import com.zenlanex.chain.tac07414.CustomRequest;
import com.zenlanex.chain.tac07414.MainActivity;
import com.zenlanex.chain.tac07414.MyVolley;
import com.zenlanex.chain.tac07414.R;
import com.zenlanex.chain.tac07414.WebViewActivity;
import com.zenlanex.chain.tac07414.common.SharedData;
import com.zenlanex.chain.tac07414.model.ShopModel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapLocationFragment extends AbstractFragment {
    static final String LAT = "LAT";
    static final String LNG = "LNG";
    static final String TITLE = "TITLE";
    static final String SNIPPET = "SNIPPET";
    /**
     * Request code passed with the permission request and matched in onRequestPermissionsResult.
     */
    static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    private LinearLayout parent = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Does nothing unless fine location is granted. Otherwise it disables the my-location layer,
     * its button and the zoom controls, and enables the compass and every gesture.
     */
    private void setting(GoogleMap map) {
        if (ActivityCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }
        map.setMyLocationEnabled(false);
        UiSettings settings = map.getUiSettings();
        settings.setCompassEnabled(true);
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setAllGesturesEnabled(true);
        settings.setRotateGesturesEnabled(true);
        settings.setScrollGesturesEnabled(true);
        settings.setTiltGesturesEnabled(true);
        settings.setZoomGesturesEnabled(true);
    }



    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.hall_map);
        MainActivity activity = (MainActivity) getActivity();
        TextView titleTV = (TextView) activity.getMapLayout().findViewById(R.id.title_textView);
        // These visibility changes are made on the activity's shared map layout, so they stay on
        // it after this fragment goes away.
        titleTV.setVisibility(View.GONE);
        LinearLayout navi_Layout = (LinearLayout) activity.getMapLayout().findViewById(R.id.navi_Layout);
        navi_Layout.setVisibility(View.VISIBLE);
        Button navi_Button= (Button) activity.getMapLayout().findViewById(R.id.navi_button);
        navi_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // nearest stays null until a response with at least one item arrives, and until
                // then a tap does nothing.
                if (nearest == null) {
                    return;
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The intent targets the navigation activity of the Google Maps app by explicit
                // class name; if no such activity exists, startActivity throws
                // ActivityNotFoundException.
                intent.setClassName("com.google.android.apps.maps","com.google.android.maps.driveabout.app.NavigationActivity");
                intent.setData(Uri.parse("google.navigation:///?ll=" + nearest.getLat() + ","
                        + nearest.getLng() + "&q=" + nearest.getName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intent);
            }
        });

        Location location = activity.getCurrentLocation().getLocation();
        Map<String, String> param = getBaseParam();
        // "geo" starts as the literal "dummy" and is overwritten only when the activity has a
        // location fix.
        param.put("geo", "dummy");
        if (location != null) {
            // The value is formatted as "latitude,longitude", for example "35.68,139.76".
            param.put("geo", location.getLatitude() + ","
                    + location.getLongitude());
        }
        // A new request queue is created for each call.
        RequestQueue queue = MyVolley.newRequestQueue(getActivity().getApplicationContext());
        // The response goes to shopListener and network or HTTP failures go to errorListener. Both
        // are field initialisers, so they are already set when this runs.
        CustomRequest request = new CustomRequest(Request.Method.POST,
                "https://coupon-api.example/api/shop", param, shopListener, errorListener);
        queue.add(request);
    }

    /**
     * Each call returns a new mutable map that callers may extend. key, uid, ua and msid are
     * always present; rid is added only when a registration id exists.
     */
    protected Map<String, String> getBaseParam() {
        Context context = getActivity().getApplicationContext();
        Map<String, String> param = new HashMap<>();
        param.put("key", context.getString(R.string.api_key));
        param.put("uid", SharedData.getUUID(context));
        param.put("ua", SharedData.getUA(context));
        param.put("msid", context.getString(R.string.shop_main_id));
        if (SharedData.getRegistrationId(context) != null) {
            param.put("rid", SharedData.getRegistrationId(context));
        }
        return param;
    }

    /**
     * Opens WebViewActivity with the shop id and model type "chain"; the shop name is not put into
     * the intent.
     */
    protected void startShop(String shopId, String shopName) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("shop_id", shopId);
        intent.putExtra("model_type", "chain");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private Response.Listener<JSONObject> shopListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // If the fragment is no longer attached, the response is dropped after ending
            // progress.
            if (getActivity() == null) {
                finishProgress();
                return;
            }
            try {
                boolean success = true;
                // Success requires statusCode to be exactly "000"; any other code, such as "001",
                // goes to error(). A missing statusCode throws JSONException, which is handled by
                // jsonError.
                if (response.getString("statusCode") != null && response.getString("statusCode").equals("000")) {
                }
                else {
                    success = false;
                }
                if (success) {
                    // The list is replaced before markers are added; the marker and info-window
                    // listeners read this field, so they see the latest response.
                    list = new ArrayList<>();
                    JSONArray jsonArray = response.getJSONArray("items");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ShopModel model = new ShopModel();
                        JSONObject value = jsonArray.getJSONObject(i);
                        // Each item needs id, name, lat and lng. A missing key throws
                        // JSONException, which stops the loop; the markers added so far stay and
                        // progress ends through jsonError.
                        model.setId(value.getString("id"));
                        model.setName(value.getString("name"));
                        model.setLat(value.getString("lat"));
                        model.setLng(value.getString("lng"));
                        list.add(model);
                    }

                    // The first returned item becomes nearest and is the target of both the camera
                    // and the navigation button.
                    if(!list.isEmpty()) {
                        nearest = list.get(0);
                    }
                    for (ShopModel model : list) {
                        addMarker(model);
                    }
                    focus();
                } else {
                    error(response);
                }

                // On the failure path error() has already ended progress, so finishProgress runs
                // twice there.
                finishProgress();
            } catch (JSONException e) {
                jsonError(e);
            }
        }
    };

    /**
     * Ends progress and reads message only when the key exists and is not JSON null.
     */
    protected void error(JSONObject response) throws JSONException {
        finishProgress();
        if (response.has("message") && ! response.isNull("message")) {
            String message = response.getString("message");
            TextUtils.isEmpty(message);
        }
    }

    /**
     * Written by shopListener and by marker taps; read by focus and by the navigation button.
     */
    private ShopModel nearest = null;
    private void focus() {
        if(nearest == null) {
            return;
        }
        // lat and lng are parsed from strings; a non-numeric value throws NumberFormatException.
        LatLng loc = new LatLng(Double.valueOf(nearest.getLat()), Double.valueOf(nearest.getLng()));
        GoogleMap map = getMap();
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(loc)
                .zoom(13)
                .build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Null until the first successful response; the info-window listener guards against a null or
     * empty list.
     */
    private List<ShopModel> list = null;
    private void addMarker(final ShopModel model) {
        LatLng loc = new LatLng(Double.valueOf(model.getLat()), Double.valueOf(model.getLng()));

        MarkerOptions mkOptions = new MarkerOptions();
        mkOptions.position(loc);
        // Only the name is set, and both listeners match a marker back to its shop by that name.
        mkOptions.title(model.getName());

        GoogleMap map = getMap();
        map.addMarker(mkOptions);
        // Each addMarker call replaces both listeners on the shared map, so the last ones set are
        // active. They read the list field, so each set behaves the same. Returning false keeps
        // the map's default handling, which shows the info window.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            public boolean onMarkerClick(Marker marker) {
                // The loop has no break, so among shops with the same name the last match becomes
                // nearest.
                for (ShopModel model : list) {
                    if (model.getName().equals(marker.getTitle())) {
                        nearest = model;
                    }
                }
                return false;
            }
        });
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            public void onInfoWindowClick(Marker marker) {
                if(list == null || list.isEmpty()) {
                    return;
                }
                // This loop returns at the first name match, so among duplicate names the first
                // shop is the one opened.
                for(ShopModel model : list) {
                    if(model.getName().equals(marker.getTitle())) {
                        // A non-empty URL opens a WebFragment with a "url" argument; otherwise the
                        // shop is opened through startShop.
                        if( ! TextUtils.isEmpty(model.getUrl())) {
                            Bundle args = new Bundle();
                            args.putString("url", model.getUrl());
                            WebFragment fragment = new WebFragment();
                            fragment.setArguments(args);
                            addFragmentToStack(fragment);
                            return;
                        }
                        startShop(model.getId(), model.getName());
                        return;
                    }
                }
            }
        });
    }

    /**
     * Ends progress and prints the stack trace; no message is shown to the user.
     */
    protected void jsonError(Exception e) {
        finishProgress();
        e.printStackTrace();
    }

    protected Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Progress ends whether or not the fragment is still attached.
            finishProgress();
            if (getActivity() == null) {
                return;
            }
        }
    };

    /**
     * The activity's map layout is returned so one map view is reused; the LinearLayout built here
     * is not part of the returned view.
     */
    public View createView(LayoutInflater inflater, ViewGroup container) {
        MainActivity activity = (MainActivity) getActivity();
        parent = new LinearLayout(getActivity().getApplicationContext());
        parent.setOrientation(LinearLayout.VERTICAL);
        return activity.getMapLayout();
    }

    public void onDestroyView() {
        super.onDestroyView();
        MainActivity activity = (MainActivity) getActivity();
        // The shared layout is detached so that another fragment can attach it later without
        // Android's "already has a parent" error.
        ViewGroup parent = (ViewGroup) activity.getMapLayout().getParent();
        if (parent != null) {
            parent.removeView(activity.getMapLayout());
        }
    }

    public GoogleMap getMap() {
        MainActivity activity = (MainActivity) getActivity();
        return activity.map;
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // An empty grantResults array means the request was cancelled, so settings are
                // applied only on an explicit grant.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setting(getMap());
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Inflates one window view when the adapter is created and redraws that same view for every
     * marker it is asked about.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View window = ((MainActivity) getActivity())
                .getLayoutInflater().inflate(R.layout.maker_info_window, null);

        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, window);
            return window;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        private void render(Marker marker, View view) {
            ImageView badge = (ImageView) view.findViewById(R.id.badge);
            // The badge is always the launcher icon.
            badge.setImageResource(R.drawable.ic_launcher);

            String title = marker.getTitle();
            TextView titleUi = (TextView) view.findViewById(R.id.title);
            // A title is drawn in red across its full length; a null title leaves the text empty.
            if (title != null) {
                SpannableString titleText = new SpannableString(title);
                titleText.setSpan(new ForegroundColorSpan(Color.RED), 0, titleText.length(), 0);
                titleUi.setText(titleText);
            } else {
                titleUi.setText("");
            }
            String snippet = marker.getSnippet();
            TextView snippetUi = (TextView) view.findViewById(R.id.snippet);
            SpannableString snippetText = new SpannableString(snippet);
            snippetUi.setText(snippetText);
        }
    }
}

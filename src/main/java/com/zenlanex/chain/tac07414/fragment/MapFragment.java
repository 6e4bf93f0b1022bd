/*
 * Shows one marker on the map owned by MainActivity, built from the LAT, LNG, TITLE and SNIPPET
 * string arguments and centred at zoom 13. createView hands back the activity's shared map layout,
 * and onDestroyView detaches it from its parent so it can be attached again later. onCreate asks
 * for fine location permission if needed. When onRequestPermissionsResult reports a grant, setting
 * applies the map UI options. Marker info windows are drawn by CustomInfoWindowAdapter.
 */
package com.zenlanex.chain.tac07414.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlanex.chain.tac07414.AbstractFragment;
import com.zenlanex.chain.tac07414.MainActivity;
import com.zenlanex.chain.tac07414.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapFragment extends AbstractFragment {
    /**
     * Argument keys; all values are read as strings, and LAT and LNG must parse as doubles.
     */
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
        // The request is made only when the permission is not already granted.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Does nothing unless fine location is granted. Otherwise it turns the my-location layer, its
     * button and the zoom controls off, and the compass and every gesture on.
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
        Bundle bundle = getArguments();
        String lat = bundle.getString(LAT);
        String lng = bundle.getString(LNG);
        String title = bundle.getString(TITLE);
        String snippet = bundle.getString(SNIPPET);
        MainActivity activity = (MainActivity) getActivity();
        // The title view belongs to the activity's shared map layout, not to a view inflated by
        // this fragment.
        TextView titleTV = (TextView) activity.getMapLayout().findViewById(R.id.title_textView);
        titleTV.setText(title);
        addMarker(lat, lng, title, snippet);
        // Nothing here is asynchronous, so progress ends as soon as the marker is placed.
        finishProgress();
    }

    private void addMarker(String lat, String lng, String title, String snippet) {
        // A missing argument makes parseDouble throw NullPointerException; a non-numeric one
        // throws NumberFormatException.
        double latitude = Double.parseDouble(lat);
        double longitude = Double.parseDouble(lng);
        LatLng loc = new LatLng(latitude, longitude);

        MarkerOptions mkOptions = new MarkerOptions();
        mkOptions.position(loc);
        mkOptions.title(title);
        mkOptions.snippet(snippet);

        GoogleMap map = getMap();
        // The adapter is set on the shared map before the marker is added and replaces any adapter
        // set earlier.
        map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        map.addMarker(mkOptions);
        // The camera jumps without animation to the marker at a fixed zoom of 13.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(loc)
                .zoom(13)
                .build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * The activity's map layout is returned, so one map view is reused across fragments; the
     * LinearLayout built here is not part of the returned view.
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
        // Detaching is needed because Android throws IllegalStateException when a view that still
        // has a parent is added elsewhere.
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
     * marker.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View window = ((MainActivity) getActivity())
                .getLayoutInflater().inflate(R.layout.maker_info_window, null);

        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, window);
            return window;
        }

        /**
         * Because getInfoWindow returns a view, the map uses it for the whole window and does not
         * ask for contents.
         */
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        private void render(Marker marker, View view) {
            ImageView badge = (ImageView) view.findViewById(R.id.badge);
            // The badge is always the launcher icon, whatever the marker.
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

// Stand-in for Google Play services' maps Marker in tests, not the real library.
package com.google.android.gms.maps.model;

/**
 * A marker placed by GoogleMap.addMarker: it holds its options' position, title and snippet.
 */
public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}

// Stand-in for Google Play services' AppIndex in tests, not the real library.
package com.google.android.gms.appindexing;

public final class AppIndex {
    /** The key GoogleApiClient.Builder.addApi takes; this stand-in needs nothing behind it. */
    public static final Object API = new Object();

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }
}

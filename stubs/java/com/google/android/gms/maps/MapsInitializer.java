// Stand-in for Google Play services' MapsInitializer in tests, not the real library.
package com.google.android.gms.maps;

import android.content.Context;

/**
 * There are no map services to set up here, so initialize does nothing.
 */
public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}

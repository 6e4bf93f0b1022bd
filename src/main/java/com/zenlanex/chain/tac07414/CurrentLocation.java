package com.zenlanex.chain.tac07414;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * 現在地の取得
 * MainActivity builds it once fine location is granted; getLocation gives the newest last known
 * fix of the GPS or network provider, or null when there is none.
 */
public class CurrentLocation {

    private LocationManager locationManager;

    public CurrentLocation(MainActivity activity) {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public Location getLocation() {
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (Exception e) {
                // 無効なプロバイダ・権限なし
            }
        }
        return best;
    }
}

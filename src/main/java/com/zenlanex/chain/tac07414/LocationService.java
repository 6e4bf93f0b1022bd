/*
 * Registers a location listener on the first start that finds coarse location granted, and removes
 * it when the service is destroyed. The locationManager field doubles as the registered flag: it
 * is non-null only once registration has been tried.
 */
package com.zenlanex.chain.tac07414;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

/**
 * 位置情報サービス
 * Started by MenuActivity. While it runs, it keeps the network provider's location updated, so that
 * CurrentLocation finds a recent last known location. Without the location permission it does
 * nothing.
 */
public class LocationService extends Service {

    private LocationManager locationManager;

    /**
     * Every callback ignores its data; this one instance is also the one passed to removeUpdates.
     */
    private final LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location location) { }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onProviderDisabled(String provider) { }
    };

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // While permission is missing the field stays null, so a later start tries again; once it
        // is set, further starts do nothing.
        if (locationManager == null
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The field is set before the request, so even if the request throws, later starts do
            // not retry.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                // 1分・100mごとに更新
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, listener);
            } catch (Exception e) {
                // ネットワーク位置情報が使えない端末
            }
        }
        // NOT_STICKY: if the system kills the service, it is not recreated until something starts
        // it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}

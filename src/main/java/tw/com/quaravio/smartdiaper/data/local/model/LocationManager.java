/*
 * Caches the last location from a one-shot GPS request in a single shared instance.
 * requestCurrentLocation checks the fine-location permission and then registers a listener on the
 * main looper. Of the listener's methods, only onLocationChanged does anything: it stores the fix
 * and then broadcasts it.
 */
package tw.com.quaravio.smartdiaper.data.local.model;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.event.InAppMessageID;

/**
 * Asks Android once for the current location; the result is kept and announced with
 * LocationUpdatedNotification (the comfort levels then take a new baseline).
 */
public class LocationManager
{
    static final String TAG = "LocationManager";
    private static LocationManager instance;
    private Location currentLocation;

    public static synchronized LocationManager sharedInstance()
    {
        if (instance == null)
            instance = new LocationManager();
        return instance;
    }

    public Location getCurrentLocation()
    {
        // This is null until the first fix arrives, and nothing here clears it afterwards.
        return currentLocation;
    }

    public void requestCurrentLocation()
    {
        Context context = DiaperApplication.getInstance();
        // Without the permission, the location request would throw a SecurityException. Instead
        // the method returns and keeps any earlier location.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Log.w(TAG, "requestCurrentLocation: no location permission");
            return;
        }
        android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is asked, and requestSingleUpdate delivers at most one fix. If GPS
        // gives none, no broadcast follows.
        lm.requestSingleUpdate(android.location.LocationManager.GPS_PROVIDER, new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                // The fix is stored before the broadcast, so receivers that call
                // getCurrentLocation see the new value.
                currentLocation = location;
                Intent intent = new Intent(String.valueOf(InAppMessageID.LocationUpdatedNotification));
                DiaperApplication.sendInAppBroadcast(intent);
            }

            // These empty callbacks exist only to satisfy the LocationListener interface; status
            // and provider changes are ignored.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
            }

            @Override
            public void onProviderEnabled(String provider)
            {
            }

            @Override
            public void onProviderDisabled(String provider)
            {
            }
        }, Looper.getMainLooper());
    }
}

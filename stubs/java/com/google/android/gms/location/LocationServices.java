// Stand-in for Google Play services' location API (a host program that Robolectric lacks): it
// answers from the location state that Android itself holds.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class LocationServices {

    public static final Api<Void> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final SettingsApi SettingsApi = new SettingsApi();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static class FusedLocationProviderApi {
        /**
         * The newest last known fix of the GPS and network providers.
         */
        public Location getLastLocation(GoogleApiClient client) {
            // Unlike Play services, which throws while the client is not connected, this never
            // checks the connection.
            LocationManager manager = locationManager(client);
            Location best = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        }
    }

    public static class SettingsApi {
        /**
         * Satisfied when the GPS provider is on, or no request needs it; otherwise the resolution
         * turns it on.
         */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            // Only a high-accuracy request is checked, and only against the GPS provider; Play
            // services also checks network location.
            boolean satisfied = !request.needsGps() || locationManager(client).isProviderEnabled(LocationManager.GPS_PROVIDER);
            int statusCode = satisfied ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
            return new PendingResult<>(new LocationSettingsResult(new Status(statusCode)));
        }
    }
}

// Stand-in for Google Play services' location API (a host program that Robolectric lacks).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class LocationSettingsRequest {

    private final List<LocationRequest> requests;
    private final boolean alwaysShow;

    private LocationSettingsRequest(Builder builder) {
        requests = builder.requests;
        // alwaysShow is kept but no check reads it; in Play services it removes the dialog's
        // "never" option.
        alwaysShow = builder.alwaysShow;
    }

    /**
     * Whether one of the requests needs the GPS, which Android's location settings turn on.
     */
    boolean needsGps() {
        for (LocationRequest request : requests) {
            if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();
        private boolean alwaysShow;

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public Builder setAlwaysShow(boolean alwaysShow) {
            this.alwaysShow = alwaysShow;
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(this);
        }
    }
}

package com.weldevan.tickalook.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

public class LocationUtils {
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private static final int MIN_UPDATE_INTERVAL = 1000 * 30;
    private static final int MIN_DISTANCE_IN_METERS = 1000;

    /**
     * Index 0 must stay GPS and index 1 network, because startLocationUpdates picks listeners by
     * position.
     */
    private MyLocationListener[] locationListeners = {
        new MyLocationListener(LocationManager.GPS_PROVIDER),
        new MyLocationListener(LocationManager.NETWORK_PROVIDER)};
    private LocationManager locationManager;
    private boolean isUpdateStarted;
    private Location currentLocation;

    public LocationUtils(Context context) {
        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Request location updates
     */
    public void startLocationUpdates() {
        // isUpdateStarted becomes true once either provider registers. If both fail it stays
        // false, so a later call tries again.
        if (!isUpdateStarted) {
            DebugLogger.i("start location updates");
            if (locationManager != null) {
                try {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_UPDATE_INTERVAL,
                            MIN_DISTANCE_IN_METERS,
                            locationListeners[0]);

                    // Seeds currentLocation from the cached fix so getCurrentLocation can return a
                    // value before the first callback. A null here is rejected by
                    // isBetterLocation.
                    Location offlineLocation = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (isBetterLocation(offlineLocation, currentLocation)) {
                        currentLocation = offlineLocation;
                    }
                    isUpdateStarted = true;
                } catch (SecurityException e) {
                    DebugLogger.i("fail to request location update, ignore", e);
                } catch (IllegalArgumentException e) {
                    DebugLogger.i("provider does not exist " + e.getMessage());
                }

                // Separate try block, so a missing or refused GPS provider does not keep the
                // network provider from registering.
                try {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_UPDATE_INTERVAL,
                            MIN_DISTANCE_IN_METERS,
                            locationListeners[1]);

                    Location offlineLocation = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (isBetterLocation(offlineLocation, currentLocation)) {
                        currentLocation = offlineLocation;
                    }
                    isUpdateStarted = true;
                } catch (SecurityException e) {
                    DebugLogger.i("fail to request location update, ignore", e);
                } catch (IllegalArgumentException e) {
                    DebugLogger.i("provider does not exist " + e.getMessage());
                }
            }
        }
    }

    /**
     * Stop requesting location updates
     */
    public void stopLocationUpdates() {
        // Removes both listeners even if only one was registered.
        if (locationManager != null && isUpdateStarted) {
            DebugLogger.i("stop location updates");
            for (int i = 0; i < locationListeners.length; i++) {
                locationManager.removeUpdates(locationListeners[i]);
            }
            isUpdateStarted = false;
        }
    }

    /**
     * Get current location
     *
     * @return the best location known so far, or null if none has been received
     */
    public Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Set the current location if the given one is better
     *
     * @param location the candidate location
     */
    private void makeUseOfNewLocation(Location location) {
        if (isBetterLocation(location, currentLocation)) {
            currentLocation = location;
        }
    }

    /**
     * Determine whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetterLocation = false;
        if (location == null) {
            // No new location to evaluate
            return false;
        } else if (currentBestLocation == null) {
            // Any new location is better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Times are in milliseconds. A delta of exactly two minutes is neither significantly newer
        // nor older, so accuracy decides.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // More than two minutes newer wins, more than two minutes older loses,
        // otherwise accuracy decides
        if (isSignificantlyNewer) {
            isBetterLocation = true;
        } else if (isSignificantlyOlder) {
            isBetterLocation = false;
        } else {
            // Check whether the new location fix is more or less accurate
            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            // A newer fix from the same provider is accepted even when up to 200 m less accurate.
            // A fix 150 m worse passes, and one 250 m worse is rejected.
            boolean isSignificantlyLessAccurate = accuracyDelta > 200;

            // Check if the old and new location are from the same provider
            boolean isFromSameProvider = isSameProvider(location.getProvider(),
                    currentBestLocation.getProvider());

            // Determine location quality using a combination of timeliness and accuracy
            if (isMoreAccurate) {
                isBetterLocation = true;
            } else if (isNewer && !isLessAccurate) {
                isBetterLocation = true;
            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                isBetterLocation = true;
            }
        }
        return isBetterLocation;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }


    private class MyLocationListener implements LocationListener {
        Location lastLocation;
        boolean isValid = false;
        String provider;

        public MyLocationListener(String provider) {
            this.provider = provider;
            lastLocation = new Location(provider);
        }


        @Override
        public void onLocationChanged(Location loc) {
            // A fix at exactly (0, 0) is treated as no fix and dropped.
            if (loc != null && (loc.getLatitude() != 0 || loc.getLongitude() != 0)) {
                LocationUtils.this.makeUseOfNewLocation(loc);
                // The fix is copied into this listener's own object, so lastLocation is never
                // null.
                lastLocation.set(loc);
                isValid = true;
                DebugLogger.i("[" + provider + "] Location changed : lat - " +
                        loc.getLatitude() + " lon - " + loc.getLongitude());
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Only this listener's flag is cleared. The outer currentLocation keeps its last
            // value.
            isValid = false;
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Both unavailable states fall through to the same line. AVAILABLE leaves isValid
            // unchanged.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    isValid = false;
            }
            DebugLogger.i("Location status changed");
        }

        /**
         * Get current location if it is valid
         *
         * @return Valid location or null
         */
        public Location currentLocation() {
            // Returns the listener's own object, not a copy.
            return isValid ? lastLocation : null;
        }

        public Location getLastKnownLocation() {
            return locationManager.getLastKnownLocation(provider);
        }
    }
}

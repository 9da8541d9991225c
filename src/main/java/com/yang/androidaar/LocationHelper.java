/*
 * Gets one device location fix and passes it to a callback as a one-element JSON array, or passes
 * an error code. start() makes a fresh instance per request; startLocating checks location
 * permissions, asking for them if needed, then checks that GPS or network location is enabled,
 * arms a timeout and an activity-pause watcher, and registers an update listener for each usable
 * provider. The first outcome reaches the caller through finishOnce, which sets the finished flag,
 * stops the listeners, the timer and the lifecycle hook, and drops any later results. The timeout
 * falls back to the last known location, and pausing an activity cancels with code 1.
 */
package com.yang.androidaar;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.yang.androidaar.analytics.PackDbOpener;
import com.yang.androidaar.task.TaskScheduler;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationHelper {
    private final String tag = "--- LocationHelper";
    /**
     * Set only for providers that passed the checks in onPermissionChecked; stop() removes and
     * nulls each one.
     */
    private LocationListener gpsListener = null, networkListener = null;
    /**
     * Id returned by TaskScheduler for the timeout task; it stays 0 until armTimeout runs, and
     * stop() passes it to cancel either way.
     */
    private int timeoutTaskId = 0;
    /**
     * Guards finishOnce so the caller hears one result even though both listeners, the timeout and
     * an activity pause can each produce one.
     */
    private boolean finished = false;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = null;

    /**
     * Each call gets its own instance, so separate requests keep separate listeners and flags; the
     * caller gets no handle to stop the request early.
     */
    public static void start(String config, AppConstants.IntStringCallback callback){
        LocationHelper instance = new LocationHelper();
        instance.startLocating(config, callback);
    }

    /**
     * Reads only cached fixes, preferring GPS over network; returns null when either permission is
     * missing or neither provider has a cached fix.
     */
    private Location getLastLocation() {
        Location lastLocation = null;
        if(MainActivity.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
                MainActivity.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            LocationManager locationManager = (LocationManager) MainActivity.currentActivity.getSystemService(Context.LOCATION_SERVICE);
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(lastLocation == null) {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        else {
            LogUtil.logDebug(tag, "getLastLocation: permission is not ok");
        }

        return lastLocation;
    }

    /**
     * timeConfig.seconds is turned into milliseconds, so 10 seconds schedules at 10000 ms. The
     * task is repeating; once a firing produces a result, the stop() in finishOnce cancels it.
     */
    private void armTimeout(String config, AppConstants.IntStringCallback callback){
        PackDbOpener.TimeoutConfig timeConfig = PackDbOpener.parseConfig(config);
        timeoutTaskId = TaskScheduler.getInstance().scheduleRepeating(timeConfig.seconds * 1000, () -> {
            onTimeout(timeConfig, callback);
        });

        // Pausing any activity of the application stops locating and reports code 1 through the
        // finishOnce wrapper, so no later result gets through.
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
                LocationHelper.this.stop();
                callback.onIntString(1, "--- onActivityPaused, cancel");
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        };
        // Registered on the Application, so it hears every activity; stop() unregisters it.
        MainActivity.currentActivity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Answers 0 at once when both fine and coarse permissions are held. Otherwise it asks for both
     * and, after the user responds, answers 0 or 11 from a fresh check, ignoring the results
     * passed to the callback.
     */
    private void checkLocationPermission(AppConstants.IntStringCallback callback) {
        if (MainActivity.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
                MainActivity.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            LogUtil.logDebug(tag, "checkPermission: permission is ok");
            callback.onIntString(0, "");
        } else {
            LogUtil.logDebug(tag, "checkPermission: permission is not ok, start reqPermissions");
            final int requestCode = 31004;
            String[] permissions = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };

            ActivityHelper.PermissionResultCallback permissionResultCallback = results -> {
                boolean ok = MainActivity.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
                        MainActivity.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                int retcode = ok ? 0 : 11;
                callback.onIntString(retcode, "");
            };
            ActivityHelper.getInstance().requestPermissions(permissions, requestCode, permissionResultCallback);
        }
    }

    /**
     * True if either the GPS or the network provider is enabled; false leads to code 12 in
     * onPermissionChecked.
     */
    private boolean isLocationServiceEnabled(){
        LocationManager locationManager = (LocationManager) MainActivity.currentActivity.getSystemService(Context.LOCATION_SERVICE);

        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Instead of failing outright, the timeout checks permission again and reports the last known
     * fix; with no cached fix, reportLocation gives code 12.
     */
    private void onTimeout(PackDbOpener.TimeoutConfig timeConfig, AppConstants.IntStringCallback callback)
    {
        LogUtil.logDebug(tag, "%d timeout, try getLastLocation", timeConfig.seconds);
        checkLocationPermission((retcode, msg) -> {
            onTimeoutPermission(callback, retcode, msg);
        });
    }

    private void onTimeoutPermission(AppConstants.IntStringCallback callback, int retcode, String msg) {
        // At this point retcode can only be 11 from checkLocationPermission, and it is passed on
        // with the startLoc message.
        if (retcode != 0) {
            callback.onIntString(retcode, "--- startLoc, checkPermission fail");
            return;
        }

        Location lastLocation = getLastLocation();
        reportLocation(lastLocation, "Timeout", callback);
    }

    /**
     * finished is set before stop() and the callback run, so a result raised during them is
     * dropped. stop() also runs for errors raised before armTimeout, when there is no timer or
     * listener yet.
     */
    private void finishOnce(AppConstants.IntStringCallback callback, int retcode, String msg){
        if(finished){
            return;
        }

        this.finished = true;
        this.stop();
        callback.onIntString(retcode, msg);
    }

    private void onPermissionChecked(AppConstants.IntStringCallback callback, String config, int retcode, String msg){
        // The order is permissions first, then an enabled provider, then armTimeout before the
        // listeners, so the timeout covers the wait for a first fix.
        if (retcode != 0) {
            callback.onIntString(retcode, "--- startLoc, checkPermission fail");
            return;
        }

        if(!isLocationServiceEnabled()){
            LogUtil.logDebug(tag, "startLoc: locationService is not ok");
            callback.onIntString(12, "--- startLoc, isLocationServiceEnable is false");
            return;
        }

        // Armed only after both checks pass, so early errors leave no timer or lifecycle hook
        // behind.
        this.armTimeout(config, callback);

        LogUtil.logDebug(tag, "startLoc init ok");
        LocationManager locationManager = (LocationManager) MainActivity.currentActivity.getSystemService(Context.LOCATION_SERVICE);

        // A provider is used only if the device has it and it is enabled; if neither provider
        // passes, only the timeout or a pause can finish the request.
        if(locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) &&
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            LogUtil.logDebug(tag, "startLoc mNetworkLocationListener ok");
            networkListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // A null fix is skipped rather than reported as code 12, so the listener keeps
                    // waiting.
                    if (location == null) {
                        return;
                    }
                    reportLocation(location, "Network", callback);
                }

                @Override
                public void onProviderDisabled(String provider) {
                    LogUtil.logDebug(tag, String.format("--- onProviderDisabled mNetworkLocationListener, provider:%s", provider));
                }


                @Override
                public void onProviderEnabled(String provider) {
                    LogUtil.logDebug(tag, String.format("--- onProviderEnabled mNetworkLocationListener, provider:%s", provider));
                }


                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    LogUtil.logDebug(tag, String.format("--- onStatusChanged mNetworkLocationListener, provider:%s", provider));
                }
            };
            // Asks for updates at least 2 ms apart and after 2 m of movement; the first fix from
            // either listener ends the request through finishOnce.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2, 2, networkListener);
        }

        if(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) &&
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            LogUtil.logDebug(tag, "startLoc mGpsLocationListener ok");
            gpsListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location == null) {
                        return;
                    }
                    reportLocation(location, "Gps", callback);
                }

                @Override
                public void onProviderDisabled(String provider) {
                    LogUtil.logDebug(tag, String.format("--- onProviderDisabled mGpsLocationListener, provider:%s", provider));
                }


                @Override
                public void onProviderEnabled(String provider) {
                    LogUtil.logDebug(tag, String.format("--- onProviderEnabled mGpsLocationListener, provider:%s", provider));
                }


                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    LogUtil.logDebug(tag, String.format("--- onStatusChanged mGpsLocationListener, provider:%s", provider));
                }
            };
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2, 2, gpsListener);
        }
    }

    /**
     * Wraps the fix as one JSON object in an array, built by locationToJson from latitude,
     * longitude and a type of "Gps", "Network" or "Timeout".
     */
    private void reportLocation(Location location, String type, AppConstants.IntStringCallback callback){
        // A null location can come only from the timeout path, since both listeners drop nulls; it
        // gives code 12, the same code as a disabled location service.
        if(location == null) {
            callback.onIntString(12, "location == null");
            return;
        }
        LogUtil.logDebug(tag, String.format("--- type:%s, onLocationResult, lat:%.6f, lon:%.6f", type, location.getLatitude(), location.getLongitude()));

        PackDbOpener.LocationData locData = new PackDbOpener.LocationData();
        locData.latitude = location.getLatitude();
        locData.longitude = location.getLongitude();
        locData.type = type;

        JSONObject obj = PackDbOpener.locationToJson(locData);
        JSONArray array = new JSONArray();
        array.put(obj);

        callback.onIntString(0, array.toString());
    }

    private void startLocating(String config, AppConstants.IntStringCallback callback) {
        LogUtil.logDebug(tag, "startLoc");

        // Only this outer layer goes through finishOnce; the permission callback below calls
        // onPermissionChecked directly, which then reports through finishCallback.
        AppConstants.IntStringCallback finishCallback = (retcode, msg) -> {
            finishOnce(callback, retcode, msg);
        };

        checkLocationPermission((retcode, msg) -> {
            onPermissionChecked(finishCallback, config, retcode, msg);
        });
    }

    /**
     * Can run more than once, from onActivityPaused and then finishOnce; the listeners are nulled
     * after removal so the second call skips them.
     */
    public void stop() {
        LogUtil.logDebug(tag, "stopLoc");

        TaskScheduler.getInstance().cancel(timeoutTaskId);

        LocationManager locationManager = (LocationManager) MainActivity.currentActivity.getSystemService(Context.LOCATION_SERVICE);
        if (networkListener != null) {
            locationManager.removeUpdates(networkListener);
            networkListener = null;
        }
        if (gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
            gpsListener = null;
        }

        if(lifecycleCallbacks != null) {
            MainActivity.currentActivity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }
}

/*
 * Tracks the device's current location for one-shot listeners. Fixes arrive from network and GPS
 * listeners registered with the platform LocationManager, or from setPrevLocation. Each fix is
 * ranked by its provider and kept only if it is at least as good as a still-fresh stored fix.
 * Listeners are added with addListener and dropped by removeListener or by the first accepted fix
 * from a real provider. Every change to the listener set goes through onChanged, which registers
 * the platform listeners while anyone is waiting, replays the last known location, and unregisters
 * once the set is empty. The class also rate-limits the "geolocation disabled" toast and wraps the
 * runtime location-permission request.
 */
package com.ixralor.goods;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Toast;

import com.github.buchandersenn.android_permission_manager.PermissionManager;
import com.github.buchandersenn.android_permission_manager.PermissionRequest;
import com.github.buchandersenn.android_permission_manager.callbacks.OnPermissionGrantedCallback;
import com.github.buchandersenn.android_permission_manager.callbacks.OnPermissionShowRationaleCallback;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public final class locationManager {

    /**
     * Callbacks waiting for a location; all reads and writes happen under s_listenersOneShotMutex,
     * and the set is emptied after the first accepted GPS, network or passive fix.
     */
    protected static Set<interfaces.locationListener> s_listenersOneShot = new HashSet<>();
    protected static Object s_listenersOneShotMutex = new Object();

    protected static Object s_initMutex = new Object();

    /**
     * Guards s_prevLocation and s_prevLocationLastTime so the fix and the util.now() stamp of when
     * it was stored change together.
     */
    protected static Object     s_prevLocationMutex    = new Object();
    protected static Location   s_prevLocation         = null;
    protected static long       s_prevLocationLastTime = 0;

    /**
     * The net and GPS instances are handed to LocationManager by onChanged; the known instance is
     * driven directly by setPrevLocation so injected fixes go through the same ranking and
     * dispatch.
     */
    protected static locationListenerLocal s_listenerLocationNet   = new locationListenerLocal();
    protected static locationListenerLocal s_listenerLocationGps   = new locationListenerLocal();
    protected static locationListenerLocal s_listenerLocationKnown = new locationListenerLocal();

    /**
     * Declaration order is the quality ranking used by onLocationChanged, so UNKNOWN < SERV <
     * PASSIVE < NET < GPS; reordering the constants changes which fixes win.
     */
    enum provider {

        UNKNOWN ("UNKNOWN"),
        SERV    ("kgserver"),
        PASSIVE ("passive"),
        NET     ("network"),
        GPS     ("gps");

        String name = null;
        provider (String name) { this.name = name; }

        /**
         * Maps a platform provider string such as "gps" back to its constant; returns null for an
         * empty name or one that matches no constant.
         */
        static provider getByName (String name) {

            if (util.isStrNotEmpty(name)) {

                for (provider val : provider.values()) if (val.name.equals(name)) return val;
            }

            return null;
        }

    }

    private static class locationListenerLocal implements LocationListener {

        /**
         * Set by onChanged once this listener is handed to LocationManager and cleared when it is
         * removed, so repeated onChanged calls do not request the same provider again.
         */
        boolean isRegistered = false;

        @Override public void onLocationChanged (Location location) {

            final provider newProvider;
            {
                provider curProvider = provider.UNKNOWN;

                synchronized (s_prevLocationMutex) {

                    // A stored fix older than LOCATION_VALIDITY_TIME is dropped, so it ranks as
                    // UNKNOWN and any new fix replaces it; e.g. a GPS fix stored 70000 ago loses
                    // to a fresh network fix.
                    if (! (LOCATION_VALIDITY_TIME >= (util.now() - s_prevLocationLastTime))) {

                        s_prevLocation = null;
                    }

                    if (null == s_prevLocation) { curProvider = provider.UNKNOWN; }
                    else {

                        curProvider = provider.getByName(s_prevLocation.getProvider());
                    }
                }

                provider newProviderTmp = provider.getByName(location.getProvider());
                newProvider = newProviderTmp;

                // Equal rank wins, so a newer fix from the same provider always replaces the old
                // one; a fresh NET fix (ordinal 3) is ignored while a GPS fix (ordinal 4) is still
                // valid.
                boolean useNewLocation = newProvider.ordinal() >= curProvider.ordinal();

                if (useNewLocation) {

                    synchronized (s_prevLocationMutex) {

                        s_prevLocation = location;
                        s_prevLocationLastTime = util.now();
                    }

                    double lat  = location.getLatitude();
                    double lon = location.getLongitude();

                    logger.d(String.format("Location updated (is better); newProvider=%s; curProvider=%s; coord: lat=%f, long=%f", newProvider, curProvider, lat, lon), info.DEBUG_LOCATION_MANAGER_LISTENERS);

                    if (info.isDebug() && info.DEBUG_LOCATION_MANAGER_LISTENERS_TOAST) {

                        util.showToast(null, String.format("%s: update [%f,%f]", newProvider, lat, lon), Toast.LENGTH_LONG,true);
                    }

                    synchronized (s_listenersOneShotMutex) {

                        // Iterates over a copy so a callback may call removeListener or
                        // addListener without breaking the loop; the lock is reentrant for the
                        // same thread.
                        for (interfaces.locationListener listener : new HashSet<>(s_listenersOneShot)) {

                            listener.onLocation(location);
                        }

                        // Server-sourced and UNKNOWN fixes are passed on but keep the listeners
                        // waiting for a real device fix.
                        if (! provider.UNKNOWN.equals(newProvider)  &&  ! provider.SERV.equals(newProvider)) s_listenersOneShot.clear();

                        // After the set was cleared, this call unregisters the net and GPS
                        // listeners; otherwise it keeps them registered and replays the last known
                        // location.
                        onChanged();
                    }
                }
            }
        }

        @Override public void onStatusChanged (String provider, int status, Bundle extras) {  }
        /**
         * A provider being switched on re-runs onChanged, which may now find it in getAllProviders
         * and request an update from it.
         */
        @Override public void onProviderEnabled (String provider) { synchronized (s_listenersOneShotMutex) { onChanged(); } }
        @Override public void onProviderDisabled (String provider) {  }

    }

    /**
     * Stores the fix with a fresh timestamp and then feeds it through the known listener; since
     * the stored fix is now that same location, its rank equals itself and it is always accepted
     * and dispatched. Null input is ignored.
     */
    public static void setPrevLocation (Location prevLocation) {

        if (null != prevLocation) {
            synchronized (s_prevLocationMutex) {

                s_prevLocation = prevLocation;
                s_prevLocationLastTime = util.now();
            }

            s_listenerLocationKnown.onLocationChanged(prevLocation);
        }
    }

    public static Location getPrevLocation () {

        Location result = null;

        synchronized (s_prevLocationMutex) {

            result = s_prevLocation;
        }

        return result;
    }

    /**
     * Registers a callback once; duplicates only log. When both GPS and network are off, it shows
     * the rate-limited toast if asked and a context is given, and hands the callback the stored
     * fix straight away. In every added case onChanged then starts the platform listeners and may
     * replay the last known location.
     */
    @SuppressWarnings("MissingPermission")
    static void addListener(interfaces.locationListener callback, boolean displayToastGeoErr, Context ctx) {

        synchronized (s_listenersOneShotMutex) {

            if (null != callback) {

                if (! s_listenersOneShot.contains(callback)) {

                    logger.d(String.format("location mgr listener added: %s", callback), info.DEBUG_LOCATION_MANAGER_LISTENERS);

                    s_listenersOneShot.add(callback);

                    if (! isGeolocationEnabled()) {

                        if (displayToastGeoErr && null != ctx) showErrDisabledToastIfAllowed(ctx);

                        Location prevLoc = getPrevLocation();

                        if (null != prevLoc) callback.onLocation(prevLoc);
                    }

                    onChanged();
                }
                else {

                    logger.d(String.format("location mgr listener NOT added (already present):", callback), info.DEBUG_LOCATION_MANAGER_LISTENERS);
                }
            }
        }
    }

    /**
     * True when either the GPS or network provider is enabled; the passive provider is not
     * counted.
     */
    static boolean isGeolocationEnabled () {

        LocationManager lm = (LocationManager) AppGoods.get().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return (gps_enabled || network_enabled);
    }

    /**
     * Removes a registered callback and calls onChanged so the platform listeners are dropped when
     * this was the last one; unknown or null callbacks change nothing.
     */
    static void removeListener (interfaces.locationListener callback) {

        synchronized (s_listenersOneShotMutex) {

            if (null != callback) {

                if (s_listenersOneShot.contains(callback)) {

                    s_listenersOneShot.remove(callback);

                    logger.d(String.format("location mgr listener removed: %s", callback), info.DEBUG_LOCATION_MANAGER_LISTENERS);

                    onChanged();
                }
                else {

                    logger.d(String.format("location mgr listener NOT removed (not found): %s", callback), info.DEBUG_LOCATION_MANAGER_LISTENERS);
                }
            }
        }
    }

    /**
     * Reads s_listenersOneShot without its own lock, so callers must hold s_listenersOneShotMutex;
     * every caller in this class does. Throws IllegalStateException if the application context or
     * the location service is unavailable.
     */
    private static void onChanged () {

        final Context ctx  = AppGoods.get();

        if (null == ctx) throw new IllegalStateException("App ctx fatal error");

        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        if (null == lm) throw new IllegalStateException("Loc mgr fatal error");

        int listenersSize = s_listenersOneShot.size();

        if (listenersSize > 0) {

            // thrown when location permission is not granted
            try {

                Location netLocation = null;

                // Providers absent from getAllProviders are skipped, so a device without GPS only
                // registers the network listener.
                if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {

                    // requestSingleUpdate on the main looper delivers one fix to onLocationChanged
                    // on the UI thread, whichever thread called onChanged.
                    if (! s_listenerLocationNet.isRegistered) {
                        //noinspection MissingPermission
                        lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, s_listenerLocationNet, Looper.getMainLooper());
                        s_listenerLocationNet.isRegistered = true;
                        logger.d(String.format("NETWORK LOC LISTENER REGISTERED"), info.DEBUG_LOCATION_MANAGER_LISTENERS);
                    }

                    //noinspection MissingPermission
                    netLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                Location gpsLocation = null;

                if (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {

                    if (! s_listenerLocationGps.isRegistered) {
                        //noinspection MissingPermission
                        lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, s_listenerLocationGps, Looper.getMainLooper());
                        s_listenerLocationGps.isRegistered = true;
                        logger.d(String.format("GPS LOC LISTENER REGISTERED"), info.DEBUG_LOCATION_MANAGER_LISTENERS);
                    }

                    //noinspection MissingPermission
                    gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }

                // The GPS last-known location is preferred; the network one is used only when GPS
                // has none.
                Location locationToBroadcast = gpsLocation;
                if (null == locationToBroadcast) locationToBroadcast = netLocation;

                if (null != locationToBroadcast) {

                    logger.d(String.format("LAST KNOWN LOCATION IS OK, BROADCASTING"), info.DEBUG_LOCATION_MANAGER_LISTENERS);

                    // The cached location goes straight to the callbacks without the ranking in
                    // onLocationChanged and without clearing the set, so listeners may receive
                    // several locations before the set is cleared.
                    for (interfaces.locationListener listener : new HashSet<>(s_listenersOneShot)) {

                        listener.onLocation(locationToBroadcast);
                    }
                }
                else {

                    logger.d(String.format("LAST KNOWN LOCATION IS NULL"), info.DEBUG_LOCATION_MANAGER_LISTENERS);
                }
            }
            catch (SecurityException e) {  }
        }
        else {

            // With no listeners left, both platform listeners are removed and their flags reset so
            // the next addListener registers them again.
            if (s_listenerLocationNet.isRegistered) {
                lm.removeUpdates(s_listenerLocationNet);
                s_listenerLocationNet.isRegistered = false;
                logger.d(String.format("NET LOC LISTENER UNREGISTERED"), info.DEBUG_LOCATION_MANAGER_LISTENERS);
            }

            if (s_listenerLocationGps.isRegistered) {
                lm.removeUpdates(s_listenerLocationGps);
                s_listenerLocationGps.isRegistered = false;
                logger.d(String.format("GPS LOC LISTENER UNREGISTERED"), info.DEBUG_LOCATION_MANAGER_LISTENERS);
            }
        }
    }

    protected static long s_geoErrToastShownLastTime = 0;
    /**
     * 5 * 60000 = 300000, compared against differences of util.now().
     */
    public static final long DELAY_BETWEEN_ERR_TOAST = 5 * 60000;

    public static void showErrDisabledToastIfAllowed(Context ctx) {

        if (null != ctx) {

            // The last-shown time starts at 0, so the first call always shows the toast; later
            // calls within 300000 of it are skipped.
            if (DELAY_BETWEEN_ERR_TOAST <= (util.now() - s_geoErrToastShownLastTime)) {

                showErrDisabledToast(ctx);
                s_geoErrToastShownLastTime = util.now();
            }
        }
    }

    private static final int LOCATION_UPDATE_EVERY_MS      = 20000;
    private static final float LOCATION_UPDATE_MIN_DISTANCE = 0;

    public static final String PROVIDER_SERVER = "kgserver";
    /**
     * Age limit, in util.now() units, after which onLocationChanged treats the stored fix as
     * absent.
     */
    public static final long LOCATION_VALIDITY_TIME = 60000;

    private static PermissionManager permissionManager = null;
    private static WeakReference<Activity> s_pmActivity = null;

    /**
     * Created from the first non-null activity and created again whenever a different activity is passed.
     * Returns null if act is null and none exists yet.
     */
    private static PermissionManager getPM(Activity act) {

        // s_pmActivity.get() returns null once the old activity has been collected, so any
        // non-null act then differs and a new manager is made for it.
        if (null != act && (null == permissionManager || null == s_pmActivity || act != s_pmActivity.get())) {
            permissionManager = PermissionManager.create(act);
            s_pmActivity = new WeakReference<>(act);
        }

        return permissionManager;
    }

    /**
     * Asks for coarse and fine location through the permission manager bound to act; onGranted
     * runs when both are granted, and a rationale Snackbar is shown on parentView when the library
     * asks for one.
     */
    public static void checkPermission (final Activity act, final View parentView, OnPermissionGrantedCallback onGranted) {

        OnPermissionShowRationaleCallback onRationale = new OnPermissionShowRationaleCallback() {
            @Override
            public void onPermissionShowRationale(PermissionRequest request) {

                View.OnClickListener oc = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping OK re-requests both permissions directly from the activity with
                        // request code 50, outside the permission manager.
                        ActivityCompat.requestPermissions(act,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                50);
                    }
                };

                Snackbar
                        .make(parentView, R.string.permission_camera_location, Snackbar.LENGTH_LONG)
                        .setAction(R.string.ok, oc)
                        .show();
            }
        };

        getPM(act)
                .with(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .onPermissionGranted(onGranted)
                .onPermissionShowRationale(onRationale)
                .request();
    }

    /**
     * Activities forward their permission results here; only requestCode and grantResults reach
     * the manager, which then runs the callbacks set up in checkPermission.
     */
    public static void onRequestPermissionsResult(Activity act, int requestCode, @NonNull String[] permissions,                  @NonNull int[] grantResults) {

        getPM(act).handlePermissionResult(requestCode, grantResults);
    }

    public static void showErrDisabledToast(Context ctx) {

        if (null != ctx) {

            util.showToast(ctx, R.string.geoErrDisabled, Toast.LENGTH_LONG);
        }
    }

}

/*
 * Performs one location lookup for an activity and turns it into an address. start checks that the
 * GPS or network provider is on and that permission is held, then arms a timeout and requests
 * updates from the best enabled provider. The first accepted fix cancels the timeout, stops the
 * updates and posts the coordinates to a worker thread, which reverse-geocodes them. The outcome
 * comes back through LocHandler, which either marks the state as updated or ends the run the way a
 * timeout does. stop tears everything down and reports mLastErrCode, which getLocInfo later uses
 * to choose its message. Every state change goes to EventHandler.onStateChanged.
 */
package com.velsadex.slib.ad.android;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SPermissions;
import com.velsadex.slib.core.SHandler;

import java.lang.ref.WeakReference;
import java.util.List;

public class SLocation {
    private static final String TAG = "SLocation";
    private static final boolean DEBUG = true;

    private static void log(String text) {
        if (!DEBUG) return;
        Log.i(TAG, text);
    }

    /**
     * State values reported through onStateChanged and returned by getState.
     */
    public static final int STATE_IDLE_NO_UPD = 0;
    public static final int STATE_LOCATING = 1;
    public static final int STATE_LOC_UPDATED = 2;
    public static final int STATE_LOC_DISABLED = 3;

    private static final int MSG_LOC_UPDATED = 1;
    private static final int MSG_LOC_FAILED = 2;

    /**
     * Set by mRunnableTimeout; stop then reports it with the idle state, and getLocInfo shows the
     * failure text while it is non-zero.
     */
    private static final int ERR_TIME_OUT = 1;

    /**
     * 450000 ms is 7.5 minutes; this is used when start has never been given a positive timeout.
     */
    private static final int LOCATING_DEFAULT_TIME_OUT = 450000; // millisecond
    /**
     * Asks for updates as often as the provider allows; the first accepted fix removes the
     * listener.
     */
    private static final int LOCATING_MIN_INTERVAL = 1;     // millisecond
    private static final int LOCATING_MIN_DISTANT = 1;      // meter

    /**
     * In fine-only mode, a fix whose accuracy radius exceeds 100 m is dropped.
     */
    private static final float MIN_ACCURACY = 100;

    public interface EventHandler {
        void onStateChanged(int state, int errCode);
    }

    private final SActivityBase mHost;

    private int mState;
    private EventHandler mEventHandler;

    private LocationManager mLm;
    private Location mLocation;

    private Handler mHandler;
    private int mMaxTimeout = LOCATING_DEFAULT_TIME_OUT;
    private int mLastErrCode = 0;

    private float mAccuracy;
    private boolean mFineLocOnly = true;

    private Address mAddress;

    /**
     * Holds SLocation weakly, so a pending message does not keep it alive. Geocoding results from
     * the worker thread reach the object through this handler.
     */
    private static class LocHandler extends SHandler {
        private final WeakReference<SLocation> mRef;
        LocHandler(SLocation host) {
            super();
            mRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            SLocation host = mRef.get();
            if(host == null) return;

            // A run that was stopped meanwhile takes no result.
            if (host.mState != STATE_LOCATING) return;
            switch (msg.what) {
                case MSG_LOC_UPDATED:
                    // mLocation was set by the listener before the geocode was posted.
                    host.mAccuracy = host.mLocation.getAccuracy();
                    host.mState = STATE_LOC_UPDATED;
                    if (host.mEventHandler != null)
                        host.mEventHandler.onStateChanged(host.mState, 0);
                    break;

                case MSG_LOC_FAILED:
                    // No address: the run ends as a timeout does.
                    host.mRunnableTimeout.run();
                    break;

                default:
                    break;
            }
        }
    }

    private final LocHandler mLocHandler;

    /**
     * Marks the run as timed out, then stops it, so the handler sees the idle state with error 1.
     */
    private final Runnable mRunnableTimeout = new Runnable() {
        public void run() {
            log("mRunnableTimeout " + (mHandler == null));
            mLastErrCode = ERR_TIME_OUT;
            stop();
        }
    };

    public SLocation(SActivityBase host) {
        mHost = host;
        mState = STATE_IDLE_NO_UPD;
        mLocHandler = new LocHandler(this);
    }

    public void start(EventHandler eventHandler, int maxTimeout) {
        start(eventHandler, maxTimeout, true);
    }

    /**
     * Three outcomes are possible: both providers off, which reports STATE_LOC_DISABLED at once;
     * no permission, which changes no state and makes no callback; or locating, which reports
     * STATE_LOCATING. If no provider is found or the request throws, the run stays in the locating
     * state until the timeout fires.
     */
    public void start(EventHandler eventHandler, int maxTimeout, boolean fineLocOnly) {
        log("start locating");
        mEventHandler = eventHandler;

        // A maxTimeout of zero or less keeps the previous timeout, which starts at the default.
        if (maxTimeout > 0)
            mMaxTimeout = maxTimeout;

        // Clears the previous error, so getLocInfo does not show a failure from an earlier run.
        mLastErrCode = 0;
        mFineLocOnly = fineLocOnly;

        boolean gpsOpen = gpsIsOpen(mHost);
        log("GPS ON " + gpsOpen);
        if(!gpsOpen) {
            mState = STATE_LOC_DISABLED;
            if(mEventHandler != null) mEventHandler.onStateChanged(mState, 0);
            return;
        }

        if (SPermissions.hasLocationPermission(mHost, mFineLocOnly)) {
            mState = STATE_LOCATING;
            if (mEventHandler != null) mEventHandler.onStateChanged(mState, 0);

            // A new handler is made for each start; the timeout is posted on it and cancelled
            // through it in stop and in the listener.
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnableTimeout, mMaxTimeout);
            mLm = (LocationManager) mHost.getSystemService(Context.LOCATION_SERVICE);

            // The location permission has been checked above.
            Criteria criteria = new Criteria();
            if (mFineLocOnly) {
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
            } else {
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            }
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            // true restricts the choice to enabled providers; null means none match, and no
            // updates are requested.
            String provider = mLm.getBestProvider(criteria, true);
            log("provider: get best provider, enabled only...");
            if (provider != null) {
                log("provider: provider is ready");
                try {
                    mLm.requestLocationUpdates(provider,
                            LOCATING_MIN_INTERVAL, LOCATING_MIN_DISTANT, mLocationListener);
                } catch (Exception e) {
                    log("provider: Exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * The worker thread is reused if it exists, but a new handler and task are made on each call,
     * and stop removes the task that was posted last.
     */
    private void updateAddress() {
        if(mLocation == null) return;
        if(mWorkerThread == null) {
            mWorkerThread = new HandlerThread("QueryAddressTask");
            mWorkerThread.start();
        }
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
        mWorkerTask = new WorkerTask(this, mLocation.getLatitude(), mLocation.getLongitude());
        mWorkerHandler.post(mWorkerTask);
    }

    public void stop() {
        log("stop locating");
        // Removing the pending geocode task and quitting the thread means no new result starts. A
        // message already posted to LocHandler is dropped by its state check, because the state
        // here becomes idle.
        if (mHandler != null) mHandler.removeCallbacks(mRunnableTimeout);
        if(mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }
        if(mWorkerThread != null) {
            mWorkerThread.quitSafely();
            mWorkerThread = null;
        }
        // Updates are removed only while permission is still held.
        if (mHost != null && SPermissions.hasLocationPermission(mHost, mFineLocOnly)) {
            if (mLm != null) {
                mLm.removeUpdates(mLocationListener);
            }
        }
        mState = STATE_IDLE_NO_UPD;
        // Reports 0 after an explicit stop of a clean run, and ERR_TIME_OUT when reached through
        // the timeout runnable.
        if (mEventHandler != null) mEventHandler.onStateChanged(mState, mLastErrCode);
    }

    public int getState() {
        return mState;
    }

    /**
     * In the updated state, text is a template with placeholders {C} country, {P} province, {T}
     * city and {F} feature. Example: "{T}, {C}" with the city Lyon and the country France gives
     * "Lyon, France", and a missing part becomes an empty string.
     */
    public String getLocInfo(String text) {
        if (mHost == null) return "";
        String locInfo;
        switch (mState) {
            case STATE_LOCATING:
                locInfo = mHost.getString(R.string.slib_loc_locating);
                break;

            case STATE_LOC_DISABLED:
                locInfo = mHost.getString(R.string.slib_loc_disabled);
                break;

            case STATE_LOC_UPDATED:
                if (text == null || text.isEmpty()) {
                    locInfo = "";
                } else {
                    String slogan = text;
                    String country = getCountryName();
                    slogan = slogan.replace("{C}", country != null ? country : "");
                    String province = getProvinceName();
                    slogan = slogan.replace("{P}", province != null ? province : "");
                    String cityName = getCityName();
                    slogan = slogan.replace("{T}", cityName != null ? cityName : "");
                    String featureName = getFeatureName();
                    slogan = slogan.replace("{F}", featureName != null ? featureName : "");
                    locInfo = slogan;
                }
                break;

            case STATE_IDLE_NO_UPD:
            default:
                if (mLastErrCode == 0) {
                    locInfo = mHost.getString(R.string.slib_loc_open_service);
                } else {
                    locInfo = mHost.getString(R.string.slib_loc_locate_fail);
                }
                break;
        }
        return locInfo;
    }

    /**
     * Returns "" before any address is known; the Address getters can return null, which
     * getLocInfo replaces with an empty string.
     */
    public String getCountryName() {
        String cname = "";
        if(mAddress != null) cname = mAddress.getCountryName();
        return cname;
    }

    public String getProvinceName() {
        String pname = "";
        if(mAddress != null) pname = mAddress.getAdminArea();
        return pname;
    }

    public String getCityName() {
        String cname = "";
        if(mAddress != null) cname = mAddress.getLocality();
        return cname;
    }

    public String getFeatureName() {
        String fname = "";
        if(mAddress != null) fname = mAddress.getFeatureName();
        return fname;
    }

    public float getAccuracy() {
        return mAccuracy;
    }

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            log("onLocationChanged " + location);
            log("getAccuracy " + location.getAccuracy());

            // Example: a fix with 150 m accuracy is ignored in fine-only mode and kept in coarse
            // mode.
            if (mFineLocOnly && location.getAccuracy() > MIN_ACCURACY) {
                /* ignore the location with insufficient accuracy */
                return;
            }

            // mHandler exists here because the listener is registered only after start creates it.
            mHandler.removeCallbacks(mRunnableTimeout);
            mLocation = location;

            if (SPermissions.hasLocationPermission(mHost, mFineLocOnly)) {
                if (mLm != null) {
                    mLm.removeUpdates(mLocationListener);
                }
            }
            // The timeout is already cancelled at this point. The geocoder's address updates the
            // state; no address ends the run as a timeout does.
            updateAddress();
        }

        @Override
        public void onProviderEnabled(String provider) {
            log("onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            log("onProviderEnabled");
        }
    };

    /**
     * These are created lazily by updateAddress and cleared by stop.
     */
    private Runnable mWorkerTask;
    private Handler mWorkerHandler;
    private HandlerThread mWorkerThread;

    /**
     * Carries the coordinates captured when updateAddress posted it, and runs on the worker
     * thread.
     */
    private class WorkerTask implements Runnable {
        private final WeakReference<SLocation> mRef;
        private final double mLat;
        private final double mLng;

        WorkerTask(SLocation host, double latitude, double longitude) {
            mRef = new WeakReference<>(host);
            mLat = latitude;
            mLng = longitude;
        }

        @Override
        public void run() {
            final SLocation loc = mRef.get();

            Geocoder geocoder = new Geocoder(mHost);
            // When SBuild.isTiramisu() holds, the listener form of getFromLocation is used.
            // Otherwise the blocking form runs directly on this worker thread, and any exception
            // counts as a failure.
            if (SBuild.isTiramisu()) {
                // Up to three results are requested, but only the first is used.
                geocoder.getFromLocation(mLat, mLng, 3, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(@NonNull List<Address> addresses) {
                        handleAddresses(loc, addresses);
                    }

                    @Override
                    public void onError(@Nullable String errorMessage) {
                        log("Error: " + errorMessage);
                        loc.mLocHandler.sendEmptyMessage(MSG_LOC_FAILED);
                    }
                });
            } else {
                List<Address> addresses;
                try {
                    addresses = geocoder.getFromLocation(mLat, mLng, 3);
                    handleAddresses(loc, addresses);
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                    loc.mLocHandler.sendEmptyMessage(MSG_LOC_FAILED);
                }
            }
        }

        /**
         * mAddress is written on the worker thread before MSG_LOC_UPDATED is sent. A null or empty
         * list is reported as a failure.
         */
        private void handleAddresses(SLocation loc, List<Address> addresses) {
            try {
                if (addresses != null && addresses.size() > 0) {
                    mAddress = addresses.get(0);
                    log("address " + mAddress);
                    Message message = Message.obtain(loc.mLocHandler, MSG_LOC_UPDATED, 0, 0);
                    message.sendToTarget();
                } else {
                    loc.mLocHandler.sendEmptyMessage(MSG_LOC_FAILED);
                }
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Returns true when either the GPS or the network provider is enabled, and false only when
     * both are off.
     */
    public static boolean gpsIsOpen(Context context) {
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        log("gps " + gps);
        log("network " + network);
        return gps || network;
    }
}

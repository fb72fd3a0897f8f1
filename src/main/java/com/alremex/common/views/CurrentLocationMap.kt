/*
 * An abstract map fragment that centers the map on the device's last known location once
 * fine-location permission is granted. On view creation it shows a progress dialog, builds the
 * fused location client and asks for permission. The permission callback records the grant, starts
 * getDeviceLocation when granted, and then refreshes the my-location UI. getDeviceLocation moves
 * the camera to the fix and, if the subclass's dropMarkerOnStartup returns true, reverse-geocodes
 * it to place a marker. The permission flag and the last location are shared between these
 * methods, and updateLocationUI clears the location on denial, which makes isLocationDetermined
 * false.
 */
package com.alremex.common.views

import android.location.Address
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.alremex.common.PermissionHandler
import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.mapping.GeocoderDelegate
import com.alremex.propertyforcecore.R

abstract class CurrentLocationMap : MapFragment() {

    /**
     * Gates both getDeviceLocation and updateLocationUI; it is only ever assigned true, in the
     * permission callback, so once granted it stays true for the fragment's life.
     */
    private var mLocationPermissionGranted: Boolean = false
    private var mFusedLocationProviderClient: FusedLocationProviderClient? = null
    /**
     * Filled by a successful lastLocation task and cleared by updateLocationUI when permission is
     * missing.
     */
    private var mLastKnownLocation: Location? = null

    val isLocationDetermined : Boolean
        get() {
            return mLastKnownLocation != null
        }

    /**
     * Subclass hook: true makes the first fix reverse-geocode and place a marker, while false only
     * centers the camera and hides the progress dialog.
     */
    abstract protected fun dropMarkerOnStartup() : Boolean

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        getMainActivity {
            DialogUtils.getInstance()
                    .showProgress(R.string.finding_location, it, 5)

           // The client is created before getLocationPermission so that the permission callback's
           // getDeviceLocation can dereference it with !!.
           mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(it)

            getLocationPermission()
        }

        return rootView
    }

    internal fun getDeviceLocation() {
        try {
            getMainActivity {
                if (mLocationPermissionGranted) {
                    // The fused provider's lastLocation returns a cached fix, and its result can
                    // be null even when the task succeeds.
                    val locationResult = mFusedLocationProviderClient!!.lastLocation
                    // Passing the activity ties the listener to that activity's lifecycle.
                    locationResult.addOnCompleteListener(it, OnCompleteListener { task ->
                        getMap { googleMap ->

                            if (task.isSuccessful) {
                                mLastKnownLocation = task.result
                                // A successful task can still yield no location. It retries every
                                // 500 ms while the fragment is added, and the progress dialog's
                                // 5 s timer closes it meanwhile.
                                if (mLastKnownLocation == null) {
                                    // No fix yet; try again shortly
                                    Handler().postDelayed({
                                        // The isAdded check stops the retry loop once the fragment
                                        // is detached, so no lookup runs against a fragment that
                                        // is gone.
                                        if (isAdded) {
                                            getDeviceLocation()
                                        }
                                    }, 500)
                                    // Leaves the camera untouched and the progress dialog showing
                                    // for this attempt.
                                    return@getMap
                                }
                                googleMap!!.moveCamera(
                                    CameraUpdateFactory.newLatLngZoom(
                                        LatLng(
                                            mLastKnownLocation!!.latitude,
                                            mLastKnownLocation!!.longitude
                                        ), DEFAULT_ZOOM
                                    )
                                )


                                if (dropMarkerOnStartup()) {

                                    // On success the resolved address is marked; on failure a
                                    // marker goes at the raw coordinates instead. Both branches
                                    // hide the progress dialog.
                                    GeocoderDelegate(
                                        it
                                    ).getFromLocation(
                                        mLastKnownLocation!!.latitude,
                                        mLastKnownLocation!!.longitude,
                                        { result: Address ->
                                            markAddress(
                                                result,
                                                mLastKnownLocation
                                            )
                                            it.hideProgress()
                                        },
                                        { e: Throwable ->
                                            addMarker(MarkerBuilder(mLastKnownLocation!!), null)
                                            it.hideProgress()
                                        }
                                    )

                                } else {
                                    it.hideProgress()

                                }
                            } else {
                                // A failed task sends the camera to DEFAULT_LOCATION and hides the
                                // my-location button, but the layer keeps the state set by
                                // updateLocationUI.
                                logger.info("Current location is null. Using defaults.")
                                logger.severe("Exception: %s", task.exception)
                                googleMap!!.moveCamera(
                                    CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, DEFAULT_ZOOM)
                                )
                                googleMap.uiSettings.isMyLocationButtonEnabled = false
                                it.hideProgress()
                            }

                        }
                    })
                } else {
                    // Without permission no lookup is made, so the progress dialog is dismissed at
                    // once.
                    it.hideProgress()
                }
            }
        } catch (e: SecurityException) {
            // A SecurityException raised while reading location is logged and swallowed, so the
            // progress dialog is not hidden on this path.
            Log.e("Exception: %s", e.message)
        }

    }

    /**
     * Answers through a callback run inside getMap with the map's my-location layer state, which
     * updateLocationUI sets from the permission flag.
     */
    fun isLocationEnabled(callback : (enabled : Boolean) -> Unit) {
        getMap { googleMap ->
            callback(googleMap!!.isMyLocationEnabled)
        }
    }

    /**
     * Prompts the user for permission to use the device location.
     */
    private fun getLocationPermission() {

        getMainActivity {
            it.checkPermission(PERMISSION_ACCESS_FINE_LOCATION, LOCATION_PERMISSION_RATIONALE,
                object : PermissionHandler {
                    override val requestCode: Int get() { return PERMISSION_REQUEST_LOCATION }
                    override fun permissionResult(granted: Boolean) {
                        if (granted) {
                            mLocationPermissionGranted = true
                            // The flag is set first because getDeviceLocation checks it before
                            // reading the location.
                            this@CurrentLocationMap.getDeviceLocation()
                        }
                        // Runs for both outcomes, so a denial turns off the my-location layer and
                        // clears any stored location.
                        this@CurrentLocationMap.updateLocationUI()
                    }
                }
            )
        }
    }

    /**
     * Updates the map's UI settings based on whether the user has granted location permission.
     */
    internal fun updateLocationUI() {
        getMap {
            try {
                if (mLocationPermissionGranted) {
                    // Enabling the my-location layer needs the location permission at runtime; the
                    // catch below absorbs the SecurityException if it is not actually held.
                    it!!.isMyLocationEnabled = true
                    it.uiSettings.isMyLocationButtonEnabled = true
                } else {
                    it!!.isMyLocationEnabled = false
                    it.uiSettings.isMyLocationButtonEnabled = false
                    // Clearing the location makes isLocationDetermined report false after a
                    // denial.
                    mLastKnownLocation = null
                }
            } catch (e: SecurityException) {
                Log.e("Exception: %s", e.message)
            }

        }
    }

    companion object {
        const val LOCATION_PERMISSION_RATIONALE =
                "We need location permission in order to locate the closest property"
        /**
         * This code identifies this request through the handler's requestCode when the permission
         * result is routed back.
         */
        const val PERMISSION_REQUEST_LOCATION = 260
        private const val PERMISSION_ACCESS_FINE_LOCATION =
                "android.permission.ACCESS_FINE_LOCATION"
    }
}

package com.alremex.common.views

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Address
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.parse.ParseObject
import com.alremex.common.PermissionHandler
import com.alremex.common.Resource
import com.alremex.common.WebServiceException
import com.alremex.common.activities.MainActivity
import com.alremex.common.models.GoogleGeocodeResponse
import com.alremex.common.utils.AddressUtils
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.AsyncUtils
import com.alremex.common.utils.DeviceData
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.PropertyQueryManager
import com.alremex.common.utils.RetrofitHelper
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.propertyforcecore.R
import com.alremex.propertyforcecore.databinding.CameraSearchBinding

import java.io.IOException
import java.lang.ref.WeakReference
import java.text.NumberFormat
import java.util.Locale

import okhttp3.Interceptor

import org.parceler.Parcels

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Camera-based property search. It combines a GPS fix with the compass heading, steps forward
 * along that heading and reverse-geocodes each point until a street address turns up. The capture
 * button is only marked ready while both a location and a bearing are known.
 */
class CameraSearchFragment : BaseFragment(), LocationListener, SensorEventListener {

    internal var binding: CameraSearchBinding? = null

    private val locFormat = NumberFormat.getInstance()
    private val bearingFormat = NumberFormat.getInstance()

    /**
     * Time of the last info panel refresh in ms. Starting at 0 means the first call always
     * refreshes.
     */
    private var infoUpdate: Long = 0

    internal var camera: Camera? = null
    internal var showMessages = true
    internal var callback: SurfaceHolder.Callback? = null

    // Alert dialogs
    private var helpMessage: AlertDialog? = null
    private var failMessage: AlertDialog? = null

    // Sensors
    private var mSensorManager: SensorManager? = null
    private var mGData = FloatArray(3)
    private var mMData = FloatArray(3)
    private var mR = FloatArray(16)
    private var mI = FloatArray(16)
    private var mOrientation = FloatArray(3)
    private var mCount: Int = 0

    internal var askingPermission = false

    /**
     * bearing is in radians, and null means no usable heading. currentLocation stays null until a
     * fix better than MIN_LOCATION_ACCURACY arrives.
     */
    class Position {
        var currentLocation: Location? = null
        var bearing: Float? = null
    }

    private val position = Position()

    /** Takes the fixes that getLocation asks for; onDestroyView stops them. */
    private var locationCallback: LocationCallback? = null

    init {
        // Six decimals of a degree is roughly 0.11 m of latitude.
        locFormat.maximumFractionDigits = 6
        bearingFormat.maximumFractionDigits = 2
    }

    private interface GoogleGeocode {
        @GET("json?sensor=true")
        fun reverseGeocode(@Query("latlng") location: String): Call<GoogleGeocodeResponse>
    }

    private var geocodeService: GoogleGeocode? = null

    /**
     * <p>Creates the app interface.
     *
     * @param inflater           Layout inflater.
     * @param savedInstanceState Previously saved instance state.
     * @return Root View of the view hierarchy.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.camera_search, container, false)
        binding!!.fragment = this

        this.rootView = binding!!.root

        super.onCreateView(inflater, container, savedInstanceState)
        getMainActivity {
            logger = RemoteLogger.Instance.getLogger(it)
            setUpFailDialog(it)

            val packageManager = it.packageManager

            // Check if system has sensor
            mSensorManager = it.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            val hasLocation = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)
            val sensorList = mSensorManager!!.getSensorList(Sensor.TYPE_MAGNETIC_FIELD)
            var hasCompass = false
            try {
                if (sensorList.size > 0) {
                    hasCompass = true
                }
            } catch (e: Exception) {
                Log.e(TAG, "wtf", e)
            }

            // Without both a location feature and a magnetometer, no location updates are
            // requested and geocodeService stays null. The user is offered their own location
            // instead.
            if (!hasLocation || !hasCompass) {
                val missing = ArrayList<String>()
                if (!hasLocation) {
                    missing.add("location services")
                }

                if (!hasCompass) {
                    missing.add("compass")
                }

                deviceIncompatible(missing, it)
            } else {
                // Request location permission and updates
                getLocation()

                // Set up the geocoding interface
                val params = RetrofitHelper.RetrofitParams(it.getString(R.string.google_geocode_url))
                        .setInterceptor(Interceptor { chain ->
                            val original = chain.request()
                            val originalHttpUrl = original.url()

                            val url = originalHttpUrl.newBuilder()
                                    .addQueryParameter("key", it.getString(R.string.google_geocode_key))
                                    .build()

                            val requestBuilder = original.newBuilder()
                                    .url(url)

                            val request = requestBuilder.build()
                            chain.proceed(request)
                        })

                val rb = RetrofitHelper.getRetrofit(params, it)
                geocodeService = rb.create(GoogleGeocode::class.java)
            }
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Setting the root view to null lets us call the BaseFragment's
        // onViewCreated method with the parameters it expects.
        val rv = rootView
        rootView = null
        super.onViewCreated(view, savedInstanceState)
        // restore the root view
        rootView = rv
    }

    /**
     * <p>Sets up the fail dialog.
     *
     * @param activity Activity object.
     */
    private fun setUpFailDialog(activity: MainActivity) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(resources.getString(R.string.photo_search_fail_title))
        builder.setMessage(resources.getString(R.string.photo_search_fail))
        builder.setCancelable(true)
        builder.setNeutralButton(R.string.use_my_location) { dialog, id -> useMyLocation(activity) }
        builder.setPositiveButton(R.string.settings) { dialog, id ->
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(intent)
        }
        builder.setNegativeButton(R.string.close, DialogUtils.doNothingListener)
        failMessage = builder.create()
        DialogUtils.setButtonTextColor(failMessage!!)
    }

    /**
     * <p>Handles the button click event to initiate the capture.
     *
     * @param v View that was clicked.
     */
    fun captureClicked(v: View) {
        getMainActivity {
            if (AppUtils.getInstance(it).playServicesConnected(it)) {
                if (position.currentLocation == null || position.bearing == null) {
                    failMessage!!.show()
                } else if (AppUtils.getInstance(it).isOnline(activity)) {
                    // The button shows not-ready during the search. onPostExecute sets it back to
                    // ready whatever the outcome.
                    setButtonState(false)
                    FindAddressTask(this).execute()
                } else {
                    DialogUtils.getInstance().showDialog(it, R.string.error_search_internet)
                }
            } else {
                deviceIncompatible(listOf("Google Play Services"), it)
            }
        }
    }

    /**
     * <p>Handles the clicking of the help button.
     *
     * @param helpButton Button clicked to initiate the informational dialog.
     */
    fun helpClicked(helpButton: View) {
        binding!!.buttonHelp.setBackgroundResource(R.drawable.gray_square)
        binding!!.buttonInfo.setBackgroundResource(R.drawable.black_square)
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(resources.getString(R.string.photo_search_help))
        // Not cancelable, so only the Close button resets the help button's highlight.
        builder.setCancelable(false)
        builder.setNegativeButton("Close") { dialog, id -> helpButton.setBackgroundResource(R.drawable.black_square) }
        helpMessage = builder.create()
        DialogUtils.setButtonTextColor(helpMessage!!)
        binding!!.info.visibility = View.GONE
        helpMessage!!.show()
    }

    /**
     * <p>Handles the clicking of the info button.
     *
     * @param infoButton Button clicked to initiate the informational dialog.
     */
    fun infoClicked(infoButton: View) {
        // The info panel and the help dialog are mutually exclusive. Opening the info panel
        // dismisses any help dialog.
        if (binding!!.info.visibility == View.GONE) {
            binding!!.buttonInfo.setBackgroundResource(R.drawable.gray_square)
            binding!!.buttonHelp.setBackgroundResource(R.drawable.black_square)
            updateInfoLayout()
            if (helpMessage != null) {
                helpMessage!!.dismiss()
            }
            binding!!.info.visibility = View.VISIBLE
        } else {
            infoButton.setBackgroundResource(R.drawable.black_square)
            binding!!.info.visibility = View.GONE
        }
    }

    /**
     * <p>Initializes the camera and associated data structures when the
     * fragment is resumed.
     */
    override fun onResume() {
        Log.d(TAG, "Resuming photo search")
        super.onResume()

        // logger is assigned in onCreateView, which always runs before onResume.
        logger!!.info("Starting camera search, back stack has " + activity!!.supportFragmentManager.backStackEntryCount + " entries")
        showMessages = true

        setUpCamera()

        // Fresh arrays and a zeroed count on each resume, so readings from before a pause are
        // never combined with new ones.
        mGData = FloatArray(3)
        mMData = FloatArray(3)
        mR = FloatArray(16)
        mI = FloatArray(16)
        mOrientation = FloatArray(3)
        mCount = 0

        val sensorAccelerometer = mSensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val sensorMagneticField = mSensorManager!!.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

        mSensorManager!!.registerListener(this, sensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL)
        mSensorManager!!.registerListener(this, sensorMagneticField, SensorManager.SENSOR_DELAY_NORMAL)
    }

    /**
     * <p>Initializes the camera by making a permission request and then creating
     * a new camera object and preview surface.
     */
    private fun setUpCamera() {
        try {
            // While set, getLocation defers its own permission request until this camera request
            // has been answered.
            askingPermission = true
            getMainActivity { mainActivity ->
                mainActivity.checkPermission(Manifest.permission.CAMERA, "Camera access is needed for Camera View", object : PermissionHandler {
                    override fun permissionResult(granted: Boolean) {
                        askingPermission = false
                        if (granted) {
                            Log.d(TAG, "Opening camera")
                            camera = Camera.open()

                            Log.d(TAG, "Setting orientation")
                            setCameraDisplayOrientation(camera)

                            Log.d(TAG, "Setting up preview surface")
                            callback = object : SurfaceHolder.Callback {
                                override fun surfaceCreated(holder: SurfaceHolder) {
                                    try {
                                        camera!!.setPreviewDisplay(holder)
                                        camera!!.startPreview()
                                    } catch (e: Exception) {
                                        logger!!.severe("Error setting camera preview", e)
                                        DialogUtils.getInstance().reportSystemError(activity)
                                    }

                                }

                                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

                                override fun surfaceDestroyed(holder: SurfaceHolder) {}
                            }

                            // A new callback is added on every resume. onPause removes it, so only
                            // one holder callback is active at a time.
                            binding!!.surfaceView.holder.addCallback(callback)

                            // Stays not-ready until dataChanged sees both a location and a
                            // bearing.
                            setButtonState(false)
                        } else {
                            mainActivity.onBackPressed()
                        }
                    }

                    override val requestCode: Int = PERMISSION_REQUEST_CAMERA
                })
            }

        } catch (e: Exception) {
            logger!!.severe("Cannot access camera", e)
            DialogUtils.getInstance().showDialog(activity!!, "Error: unable to access camera")
        }

    }

    /**
     * <p>Sets the display orientation of the camera to the rear facing camera.
     *
     * @param camera Camera object to orient.
     */
    internal fun setCameraDisplayOrientation(camera: Camera?) {
        val info = Camera.CameraInfo()
        val numCameras = Camera.getNumberOfCameras()
        // Stops at the first back-facing camera, the same one Camera.open() with no argument
        // returns.
        for (camNo in 0 until numCameras) {
            Camera.getCameraInfo(camNo, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                val rotation = activity!!.windowManager.defaultDisplay.rotation
                val degrees = when (rotation) {
                    Surface.ROTATION_0 -> 0
                    Surface.ROTATION_90 -> 90
                    Surface.ROTATION_180 -> 180
                    Surface.ROTATION_270 -> 270
                    else -> 0
                }

                // Converts the back camera's sensor orientation into a preview rotation. Adding
                // 360 before the modulo keeps the result non-negative. For example, sensor 90 with
                // display 270 gives (90 - 270 + 360) % 360 = 180, and sensor 90 with display 0
                // gives 90.
                val result = (info.orientation - degrees + 360) % 360
                camera!!.setDisplayOrientation(result)
                break
            }
        }
    }

    /**
     * <p>Shuts down the camera surface and sensors when the fragment is paused.
     */
    override fun onPause() {
        super.onPause()
        showMessages = false

        // camera is nulled after release, so a second onPause does not release it again.
        val c = camera
        if (c != null) {
            c.stopPreview()
            c.setPreviewCallback(null)
            c.release()
            camera = null
        }

        if (binding!!.surfaceView != null && callback != null) {
            binding!!.surfaceView.holder.removeCallback(callback)
        }

        // Drops both sensor registrations. onResume registers them again.
        mSensorManager!!.unregisterListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fixes asked for in onCreateView stop with its view.
        locationCallback?.let { LocationServices.getFusedLocationProviderClient(activity!!).removeLocationUpdates(it) }
    }

    /**
     * <p>Updates the information layout, at most once per
     * INFO_UPDATE_INTERVAL_MILLIS.
     */
    private fun updateInfoLayout() {
        val current = System.currentTimeMillis()
        // Refreshes the info panel at most once every 2000 ms. Calls inside that window do
        // nothing, including the one from infoClicked, so the panel can show values up to 2 s old.
        if (current - infoUpdate > INFO_UPDATE_INTERVAL_MILLIS) {
            infoUpdate = current

            //
            // Update the displayed data
            //
            activity!!.runOnUiThread {
                if (position.currentLocation != null) {
                    binding!!.lat.text = locFormat.format(position.currentLocation!!.latitude)
                    binding!!.lon.text = locFormat.format(position.currentLocation!!.longitude)
                    binding!!.acc.text = getString(R.string.distance_meters, bearingFormat.format(position.currentLocation!!.accuracy.toDouble()))
                }

                if (position.bearing != null) {
                    // Converts radians to degrees, so headings west of north show as negatives.
                    // For example, -1.5708 shows as -90.
                    binding!!.head.text = getString(R.string.bearing_degrees, bearingFormat.format(Math.toDegrees(position.bearing!!.toDouble())))
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

        //
        // Check compass/heading accuracy
        //
        when (sensor.type) {
            // A compass or accelerometer accuracy below MEDIUM clears the bearing. This turns the
            // capture button to not-ready and makes a capture show the fail dialog.
            Sensor.TYPE_MAGNETIC_FIELD -> if (accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH
                    && accuracy != SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {

                position.bearing = null
                dataChanged()
            }

            Sensor.TYPE_ACCELEROMETER -> if (accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH
                    && accuracy != SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {

                position.bearing = null
                dataChanged()
            }

            Sensor.TYPE_GYROSCOPE -> if (accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH
                    && accuracy != SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {

                position.bearing = null
                dataChanged()
            }
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        val sensor = event.sensor

        //
        // If a sensor processed, store the data, and when we
        // have both compass and accelerometer data, set the
        // current bearing (heading).
        //
        var data: FloatArray?

        when (sensor.type) {
            Sensor.TYPE_MAGNETIC_FIELD -> {
                // A low-accuracy reading clears the bearing and returns before the copy, so that
                // sample never enters the stored arrays.
                if (event.accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH
                        && event.accuracy != SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {

                    position.bearing = null
                    dataChanged()
                    return
                }

                data = mMData
            }

            Sensor.TYPE_ACCELEROMETER -> {
                if (event.accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH
                        && event.accuracy != SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
                    position.bearing = null
                    dataChanged()
                    return
                }

                data = mGData
            }
            else -> return
        }
        System.arraycopy(event.values, 0, data!!, 0, 3)
        // Each event refreshes only one of mGData or mMData. The rotation matrix pairs it with the
        // most recent stored sample from the other sensor.
        SensorManager.getRotationMatrix(mR, mI, mGData, mMData)
        SensorManager.getOrientation(mR, mOrientation)
        val incl = SensorManager.getInclination(mI)

        //
        // Log the data and update the bearing, but only if we've counted
        // off enough samples since the last time.
        //
        if (mCount++ > 50) {
            mCount = 0

            Log.d(TAG, "yaw (azimuth/heading): " + Math.toDegrees(mOrientation[0].toDouble()).toInt() +
                    "  pitch: " + Math.toDegrees(mOrientation[1].toDouble()).toInt() +
                    "  roll: " + Math.toDegrees(mOrientation[2].toDouble()).toInt() +
                    "  incl: " + Math.toDegrees(incl.toDouble()).toInt())
            // Azimuth in radians from getOrientation, ranging from -π to π with 0 at magnetic
            // north. Every consumer of position.bearing expects radians.
            position.bearing = mOrientation[0]
            dataChanged()
        }
    }

    /**
     * <p>Tells the user which features the device is missing and offers to
     * use their location instead.
     *
     * @param cause    What caused the device to be 'incompatible'.
     * @param activity Activity to use.
     */
    private fun deviceIncompatible(cause: List<String>, activity: MainActivity) {
        // No dialog while the fragment is paused.
        if (!showMessages) return

        var features = ""
        for (s in cause) {
            if (features.isNotEmpty()) {
                features += ", "
            }
            features += s
        }

        val msg = getString(R.string.error_features_missing, features)

        val builder = AlertDialog.Builder(activity)
        builder.setMessage(msg)
        builder.setCancelable(false)
        builder.setNegativeButton(resources.getString(android.R.string.cancel)) { dialog, id -> activity.onBackPressed() }
        builder.setPositiveButton(R.string.use_my_location) { dialog, id -> useMyLocation(activity) }
        val alert = builder.create()
        alert.show()
    }

    /**
     * <p>Sets the button state to indicate whether or not we're ready to
     * perform a search.
     *
     * @param positive True to enable the button, false to disable it.
     */
    internal fun setButtonState(positive: Boolean) {
        if (positive) {
            binding!!.buttonCapture.setImageResource(R.drawable.photo_ready)
        } else {
            binding!!.buttonCapture.setImageResource(R.drawable.photo_notready)
        }
    }

    /**
     * <p>Returns a latitude/longitude after a move in a compass direction.
     *
     * @param start                Starting location.
     * @param bearingInRadians     Bearing in radians.
     * @param meterDistanceForward Distance to move (in meters).
     * @return A latitude, longitude array after the move.
     */
    private fun move(start: Location, bearingInRadians: Float, meterDistanceForward: Double): DoubleArray {
        var newLatitude = start.latitude
        var newLongitude = start.longitude

        // Bearing is measured clockwise from north, so cosine gives the northward share and sine
        // the eastward share. A bearing of π/2 moves 7 m entirely east.
        val meterToNorth = Math.cos(bearingInRadians.toDouble()) * meterDistanceForward
        val meterToEast = Math.sin(bearingInRadians.toDouble()) * meterDistanceForward

        val deltaLatitude = meterToLatitude(meterToNorth)
        val deltaLongitude = meterToLongitude(meterToEast, newLatitude)

        newLatitude += deltaLatitude
        newLongitude += deltaLongitude

        val sb = "Bearing: " + Math.toDegrees(bearingInRadians.toDouble()) + " degrees, distance: " + meterDistanceForward + ".  Location changed from " + start.latitude + " " + start.longitude + " to " +
                newLatitude + ", " + newLongitude
        Log.d(TAG, sb)
        return doubleArrayOf(newLatitude, newLongitude)
    }

    /**
     * <p>Returns the conversion between a distance (in meters) and our current
     * location's longitude.
     *
     * @param meterToEast Distance in meters to travel East.
     * @return Number of degrees.
     */
    private fun meterToLongitude(meterToEast: Double, latitude: Double): Double {
        // A degree of longitude shrinks with cos(latitude). 7 m east is about 0.000063° at the
        // equator and about 0.000126° at latitude 60°. The divisor approaches zero near the poles.
        return Math.toDegrees(meterToEast / (EARTH_RADIUS_METERS * Math.cos(Math.toRadians(latitude))))
    }

    /**
     * <p>Returns the conversion between a distance (in meters) and our current
     * location's latitude.
     *
     * @param meterToNorth Distance in meters to travel North.
     * @return Number of degrees.
     */
    private fun meterToLatitude(meterToNorth: Double): Double {
        // Flat-earth step. 7 m north gives toDegrees(7 / 6367000), about 0.000063°.
        return Math.toDegrees(meterToNorth / EARTH_RADIUS_METERS)
    }

    /**
     * <p>Gets the current location and any subsequent updates.
     */
    fun getLocation() {
        val request = LocationRequest.create()
        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        request.interval = 2500

        getMainActivity { mainActivity ->
            if (askingPermission) {
                // Polls until the pending permission request finishes, then calls getLocation
                // again from the start.
                AsyncUtils.await({!askingPermission}, { getLocation() })

            } else {
                askingPermission = true

                mainActivity.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                        "We need location permission in order to locate the closest property", object : PermissionHandler {
                    override fun permissionResult(granted: Boolean) {
                        askingPermission = false
                        if (granted) {
                            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity!!)

                            fusedLocationClient.requestLocationUpdates(request, object : LocationCallback() {
                                override fun onLocationResult(locationResult: LocationResult) {
                                    onLocationChanged(locationResult.lastLocation)
                                }

                                override fun onLocationAvailability(availability: LocationAvailability) {
                                }
                            }.also { locationCallback = it }, Looper.getMainLooper())
                        } else {
                            mainActivity.onBackPressed()
                        }
                    }

                    // Must differ from PERMISSION_REQUEST_CAMERA so each permission result reaches
                    // its own handler.
                    override val requestCode: Int = 260
                })
            }
        }
    }

    override fun onLocationChanged(location: Location) {
        // Location.accuracy is a radius in meters. A fix of 15 m or worse is dropped and the
        // previous fix kept, but the display is still refreshed.
        if (location.accuracy < MIN_LOCATION_ACCURACY) {
            position.currentLocation = location
        }
        dataChanged()
    }

    /**
     * <p>Handles the updating of the layout when new data is found.
     */
    private fun dataChanged() {
        activity!!.runOnUiThread {
            // Ignores updates that arrive after onPause.
            if (!showMessages) return@runOnUiThread

            if (position.currentLocation != null && position.bearing != null) {
                setButtonState(true)
            } else {
                setButtonState(false)
            }

            updateInfoLayout()
        }
    }

    /**
     * <p>Initiates a reverse geocoding request with the Google maps geocoding
     * service.
     *
     * @param lat  Latitude for the reverse geocoding request.
     * @param lon  Longitude for the reverse geocoding request.
     * @param log  StringBuilder object where debug info will be appended.
     * @return Address result from the geocode (or null).
     */
    private fun reverseGeocode(lat: Double, lon: Double, log: StringBuilder?): String? {
        return reverseGeocode(lat, lon, true, log)
    }

    /**
     * <p>Initiates a reverse geocoding request with the Google maps geocoding
     * service.
     *
     * @param lat  Latitude for the reverse geocoding request.
     * @param lon  Longitude for the reverse geocoding request.
     * @param retry True indicates that the geocode should be retried in the case
     * of an UNKNOWN_ERROR.
     * @param log  StringBuilder object where debug info will be appended.
     * @return Address result from the geocode (or null).
     */
    private fun reverseGeocode(lat: Double, lon: Double, retry: Boolean, log: StringBuilder?): String? {
        val activity = activity
        val call = geocodeService!!.reverseGeocode("$lat,$lon")
        if (log != null) {
            log.append("Reverse geocode for location ")
            log.append(lat)
            log.append(", ")
            log.append(lon)
            log.append("\n")
        }

        try {
            // Synchronous call that blocks the calling thread. It is only invoked from
            // FindAddressTask.doInBackground.
            val geocode = call.execute()
            val result = geocode.body()

            // On a non-2xx response the body is null, so this check must come before result is
            // dereferenced.
            if (!geocode.isSuccessful) {
                error(activity, WebServiceException(geocode.code(), geocode.message()))
                return null
            }

            val status = result!!.status
            Log.d(TAG, status)

            // Only results that are typed "street_address" and located "ROOFTOP" are accepted, and
            // the first such one wins. If none qualify, the result is null and the caller hops
            // further.
            if (status == "OK") {

                val results = result.results!!
                val len = results.size

                for (i in 0 until len) {

                    //
                    // Only street addresses are considered
                    //
                    val r = results[i]
                    var isStreet = false

                    for (s in r.types!!) {
                        if (s == "street_address") {
                            isStreet = true
                            break
                        }
                    }

                    if (!isStreet) {
                        log?.append("Reverse geocode result: result ")?.append(i)?.append(" is not a street address")
                        continue
                    }

                    val locationType = r.geometry!!.locationType
                    log?.append("\nReverse geocode result: result ")?.append(i)?.append(" is type ")?.append(locationType)

                    if (locationType == "ROOFTOP") {
                        return r.formattedAddress
                    }
                }

            } else {
                Log.w(TAG, "Reverse geocode for location $lat, $lon returned $status")

                // Retry the reverse geocode once for UNKNOWN_ERROR.
                if (retry && status == "UNKNOWN_ERROR") {
                    // The retry passes retry = false, so an UNKNOWN_ERROR triggers at most one
                    // extra request.
                    return reverseGeocode(lat, lon, false, log)
                }


                log?.append("Reverse geocode result: COULD NOT GEOCODE - ")?.append(status)
            }
        } catch (e: IOException) {
            error(activity, e)
        }

        return null
    }

    /**
     * <p>Handles/reports any errors that occurred during / as a result of the
     * reverse geocode process.
     *
     * @param activity Activity to use.
     * @param e        Unhandled exception.
     */
    private fun error(activity: FragmentActivity?, e: Exception) {
        logger!!.severe("Error in reverse geocode process:", e)
        DialogUtils.getInstance().showDialog(activity!!, "An error occurred finding the address")
    }

    //
    // PropertySearchDialog
    //
    class PropertySearchDialog : DialogFragment() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.camera_search_dialog, container, false)
            val dialog = dialog!!
            val window = dialog.window
            // requestFeature has to run before the dialog window receives its content view, which
            // happens after onCreateView returns.
            window!!.requestFeature(Window.FEATURE_NO_TITLE)

            val activity = activity as MainActivity?

            Resource.setBranding(view, activity!!)

            val address = Parcels.unwrap<Address>(arguments!!.getParcelable<Parcelable>("address"))
            val searchText = getString(R.string.found_address, AddressUtils.getInstance().formatAddress(address))
            val addressText = view.findViewById<TextView>(R.id.addressText)
            addressText.text = searchText

            view.findViewById<View>(R.id.search_button).setOnClickListener { v ->
                PropertyQueryManager(activity).queryWebService(address, PropertyInfoService.EAddressType.ZIP)
                dismiss()
            }

            view.findViewById<View>(R.id.my_location_button).setOnClickListener { v ->
                activity.goHome()
                dismiss()
            }

            view.findViewById<View>(R.id.cancelBtn).setOnClickListener { v -> dismiss() }

            return view
        }
    }

    /**
     * Determines which property we're facing via the reverse geocode process.
     *
     * Each search is logged to the HeadingSearchLog Parse class, along with
     * some additional info.
     */
    internal class FindAddressTask(fragment: CameraSearchFragment) : AsyncTask<Void, Void, Address?>() {

        /**
         * A weak reference, so the task does not keep a destroyed fragment alive. Each callback
         * returns early once it has been collected.
         */
        internal var ref = WeakReference(fragment)

        /**
         * Read on the main thread right after captureClicked has checked it, so every hop follows
         * the same heading even if the sensors clear or update it during the search.
         */
        private val bearing = fragment.position.bearing!!

        override fun onPreExecute() {
            val fragment = this.ref.get() ?: return

            fragment.getMainActivity {
                it.showProgress(R.string.searching)
            }
        }

        override fun doInBackground(vararg params: Void): Address? {
            val fragment = this.ref.get() ?: return null
            val activity = fragment.activity
            var address: String? = null
            var addr: Address? = null
            // The location is read once, so every hop starts from the same point.
            val location = fragment.position.currentLocation
            var distance = 0
            var latLng: DoubleArray? = null
            val searchLog = StringBuilder()

            fragment.track("search", "camera_search", "initiate", null)

            // We know now there's a fix and a valid compass bearing
            searchLog.append("Beginning Heading Search")
                    .append(" at ")
                    .append(location!!.latitude)
                    .append(", ")
                    .append(location.longitude)
                    .append(", heading ")
                    .append(Math.toDegrees(bearing.toDouble()))
                    .append("\n")

            //
            // Search for an address at the heading provided by the user
            //
            while (distance < MAX_DISTANCE && address == null) {
                // The first hop is sent at once. Later hops wait GEOCODE_SLEEP ms to pace the
                // requests. An interrupt only cuts that wait short, and the loop carries on.
                if (distance > 0) {
                    try {
                        Thread.sleep(GEOCODE_SLEEP.toLong())
                    } catch (e: InterruptedException) {
                    }

                }

                distance += INTERVAL

                latLng = fragment.move(location, bearing, distance.toDouble())

                val sb = " Heading search hop by " + distance + " meters - Lat/Long: " +
                        latLng[0] + ", " + latLng[1] + " | Heading: " + Math.toDegrees(bearing.toDouble()) + "\n"

                Log.d(TAG, sb)
                searchLog.append(sb)
                address = fragment.reverseGeocode(latLng[0], latLng[1], searchLog)
            }

            if (address == null) {
                Log.d(TAG, "No address found within $MAX_DISTANCE meters")
                fragment.track("search", "camera_search", "FAIL", null)

            } else {
                Log.d(TAG, "Got geocoded address " + address)

                //
                // Format: <street>, <city>, <state> <zip>, <country>
                //
                val activityArray = address.split(", ").dropLastWhile({ it.isEmpty() }).toTypedArray()
                // A part that the address lacks is left empty.
                val stateZip = activityArray.getOrElse(2) { "" }.split(" ").dropLastWhile({ it.isEmpty() }).toTypedArray()

                addr = Address(Locale("US")).apply {
                    setAddressLine(0, activityArray[0]) // street address
                    locality = activityArray.getOrElse(1) { "" } //  city
                    adminArea = stateZip.getOrElse(0) { "" } //  state
                    postalCode = stateZip.getOrElse(1) { "" } // zip code
                }
                // The postal code serves as the tracking label for a successful search.
                fragment.track("search", "camera_search", addr.postalCode, null)
            }

            //
            // Log the search to Parse; saveEventually queues it until the
            // network is available.
            //
            val headingLocationSearch = ParseObject("HeadingSearchLog")

            val lineSeparator = System.getProperty("line.separator")
            val deviceDataInline = DeviceData.instance(activity!!).deviceDataString
            // Line breaks are replaced with spaces so the device data is stored as a single line.
            val deviceDataNoCarriageReturn = deviceDataInline.replace(lineSeparator!!, " ")

            headingLocationSearch.put("deviceData", deviceDataNoCarriageReturn)

            if (address == null) {
                headingLocationSearch.put("searchResult", "FAIL")

            } else {
                headingLocationSearch.put("searchResult", "Found an address for $address")
            }

            headingLocationSearch.put("sensorData", "HOR Accuracy: " + location.accuracy)
            headingLocationSearch.put("searchLog", searchLog.toString())

            headingLocationSearch.saveEventually()

            return addr
        }

        override fun onPostExecute(address: Address?) {
            val fragment = this.ref.get() ?: return

            fragment.getMainActivity {
                fragment.setButtonState(true)
                it.hideProgress()

                // Progress and button state are restored even when paused. Only the result dialogs
                // are suppressed.
                if (!fragment.showMessages) {
                    return@getMainActivity
                }

                if (address == null) {
                    val builder = AlertDialog.Builder(it)
                    builder.setMessage(R.string.error_no_prop_found)
                    builder.setCancelable(true)
                    builder.setNegativeButton(R.string.try_again) { dialog, id -> }
                    builder.setPositiveButton(R.string.use_my_location) { dialog, id -> fragment.useMyLocation(it) }
                    val alert = builder.create()
                    DialogUtils.setButtonTextColor(alert)
                    alert.show()
                } else {
                    val dialog = PropertySearchDialog()
                    val args = Bundle()
                    // The key "address" must match the one PropertySearchDialog unwraps.
                    args.putParcelable("address", Parcels.wrap(address))
                    dialog.arguments = args
                    DialogUtils.getInstance().showDialogFragment(dialog, "property_search", it)
                }

            }

        }
    }

    internal fun useMyLocation(activity: MainActivity) {
        activity.goHome()
    }

    private fun track(category: String, action: String, label: String, value: Long?) {
        getMainActivity {
            it.track(category, action, label, value)
        }
    }

    companion object {

        private var INTERVAL = 7
        private var MAX_DISTANCE = 34
        private var GEOCODE_SLEEP = 1000
        private var EARTH_RADIUS_METERS = 6367000

        internal var TAG = "PhotoSearchActivity"
        internal var PERMISSION_REQUEST_CAMERA = 1235

        //
        // Location constants
        //
        private var MIN_LOCATION_ACCURACY = 15f
        private var INFO_UPDATE_INTERVAL_MILLIS = 2000
    }
}

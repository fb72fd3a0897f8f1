/*
 * Lets the user mark a circular farm area around one map marker and set its size with a slider.
 * Slider progress becomes a radius in miles, and each change removes the old circle, draws a new
 * one, updates the diameter label and zooms the camera so the circle fits. The marker position and
 * radius go in a Bundle to PropertyInfoService for farm counts and reports, and are written into a
 * CloudFarmReport by setShape. getReport shows an error dialog when no marker is set, and draw
 * mode controls whether the slider is visible and whether marker moves redraw the circle.
 */
package com.alremex.common.views

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonParser
import com.alremex.common.models.CloudFarmReport
import com.alremex.common.models.FarmCount
import com.alremex.common.models.LatLong
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.RepConstants
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.common.utils.services.WebServiceFarmReport
import com.alremex.common.utils.services.WebServiceResult
import com.alremex.propertyforcecore.R
import kotlin.math.ln

class FarmMapCircle : FarmMap() {
    override fun getHelpText(): String {
        return resources.getString(R.string.farm_map_help_circle)
    }

    /**
     * Radius in miles; the initial 0.1 matches slider progress 0 under the (progress + 1) / 10
     * mapping.
     */
    private var radius: Float = initialRadius
    private var circle: Circle? = null
    private var seekBar: SeekBar? = null
    private var radiusText: TextView? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        rootView!!.findViewById<View>(R.id.clearBtn).visibility = View.GONE

        val activity = activity

        seekBar = rootView!!.findViewById(R.id.radiusSlider)
        seekBar!!.progress = 0
        seekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progressValue: Int, fromUser: Boolean) {
                // Only drags by the user redraw, so setting progress from setRadius or clear does
                // not start a redraw.
                if( fromUser ) updateRadiusSlider( progressValue )
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        radiusText = rootView!!.findViewById(R.id.radiusText)
        val background = ContextCompat.getDrawable(activity!!, R.drawable.rounded_rectangle)
        background!!.colorFilter= PorterDuffColorFilter(
                ContextCompat.getColor(activity, R.color.graywhite), PorterDuff.Mode.SRC_IN)
        radiusText!!.background = background

        return rootView!!
    }

    private fun updateRadiusSlider(progressValue: Int) {
        // The radius is still stored without a marker; drawCircle then draws nothing until a
        // marker exists.
        if (marker == null) {
            Toast.makeText(activity, R.string.place_marker_instructions, Toast.LENGTH_SHORT).show()
        }

        // Progress 0 gives 0.1 miles and progress 4 gives 0.5 miles.
        radius = (progressValue+1).toFloat() / 10
        this.resetCircle()
    }

    protected fun setRadius(miles: Float) {
        radius = miles
        if (seekBar != null) {
            // Inverse of the slider mapping: 0.5 miles gives round(5) - 1 = 4.
            val progress = Math.round(miles * 10) - 1
            seekBar!!.progress = progress
        }
    }

    override fun onResume() {
        super.onResume()
        val center = arguments?.getString("center")
        if (center != null) {
            // The center argument is a JSON object with numeric lat and lon fields; once its
            // marker is added, the callback draws the circle.
            val jsonObject = JsonParser().parse(center).asJsonObject
            val lat = jsonObject.get("lat").asDouble
            val lon = jsonObject.get("lon").asDouble
            val centerLatLng = LatLng(lat, lon)

            addMarker(MarkerBuilder(centerLatLng)) { this.drawCircle() }
            moveCamera(centerLatLng)
        }

        if (prevLocation != null) {
            // The previous location gets a marker with an empty callback, so no circle is drawn
            // for it.
            addMarker(MarkerBuilder(prevLocation!!)) {}
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.reportCountBtn -> {
                // getFarmReportFromService sets this button back to enabled on the UI thread.
                getCountBtn!!.isEnabled = false
                getCount()
            }
            else -> super.onClick(v)
        }
    }

    override fun getReport() {
        if (marker == null) {
            val activity = activity
            DialogUtils.getInstance().showDialog(activity!!, R.string.error_marker_required)
        } else
            super.getReport()
    }

    override fun search() {
        // The old marker is removed before the search, so the next circle and requests need a
        // newly placed center.
        if (marker != null) {
            marker!!.remove()
            marker = null
        }

        super.search()
    }

    override fun toggleDrawMode() {
        super.toggleDrawMode()
        if (drawMode) {
            seekBar!!.visibility = View.VISIBLE
            radiusText!!.visibility = View.VISIBLE
            // A circle is drawn only when none exists yet, so toggling draw mode on again does not
            // stack circles.
            if (marker != null && circle == null)
                drawCircle()
        } else {
            seekBar!!.visibility = View.GONE
        }
    }

    override fun setShape(report: CloudFarmReport, reportContent: WebServiceFarmReport?, callbackWhenDone: () -> Unit) {
        this.getCamera { cameraPosition ->
            val pos = marker!!.position
            val center = LatLong(pos.latitude, pos.longitude)
            // The center and the radius in miles go into the report. clear is posted to the UI
            // thread, so callbackWhenDone can run before the reset.
            report.setCenter(center)

            report.setRadius(radius)
            activity!!.runOnUiThread { this.clear() }
            callbackWhenDone()
        }
    }

    override fun getFarmCountFromService(
            activity: FragmentActivity,
            callbackWhenDone: (WebServiceResult<FarmCount>) -> Unit,
            failureCallback: (Throwable) -> Unit) {

        val bundle = Bundle()

        // The service reads the center as a LatLng under "center" and the radius in miles under
        // "radius".
        bundle.putParcelable("center", marker!!.position)
        bundle.putFloat("radius", radius)

        PropertyInfoService.getInstance(this.activity!!) { instance ->
            instance.getFarmCount( farmFilters!!.filter, bundle, activity,
                    { callbackWhenDone(it!!) }, {failureCallback(it!!)} )
        }
    }

    override fun getFarmReportFromService(
            context: FragmentActivity,
            callbackWhenDone: (WebServiceResult<WebServiceFarmReport>) -> Unit,
            failureCallback: (Throwable) -> Unit) {

        activity!!.runOnUiThread { getCountBtn!!.isEnabled = true }
        val bundle = Bundle()
        bundle.putParcelable("center", marker!!.position)
        bundle.putFloat("radius", radius)

        PropertyInfoService.getInstance(activity!!) { instance ->
            instance.getFarmReport(farmFilters!!.filter, bundle, context,
                    { callbackWhenDone(it)}, {failureCallback(it!!)} )
        }
    }

    override fun markerMoved() {
        // Outside draw mode, a marker move leaves the existing circle where it was.
        if (drawMode)
            this.resetCircle()
    }

    private fun resetCircle() {
        // Removing first keeps only one circle on the map.
        this.removeCircle()
        this.drawCircle()
    }

    internal fun clear() {
        this.removeCircle()
        // The radius and slider are reset together so they stay in step, since progress 0 maps to
        // 0.1 miles.
        this.radius = initialRadius
        seekBar!!.progress = 0
    }

    private fun removeCircle() {
        circle?.remove()
        circle = null
    }

    private fun drawCircle() {
        if (marker != null) {
            this.addCircle(radius, DRAW_COLOR) {
                circle = it
                // The label shows the diameter: a radius of 0.5 prints "1.0 mi".
                radiusText!!.text = String.format(RepConstants.LOCALE, "%.1f mi", radius * 2)
                moveCamera(marker!!.position, calcZoom().toFloat())
                getMainActivity { it.hideProgress() }
            }
        }
    }

    // Zoom level at which the circle's diameter, plus a small margin, fits the map
    private fun calcZoom(): Int {
        // For example, if the diameter plus its 10% margin spans 1000 meters, the ratio is about
        // 40075, log2 of that is about 15.29, and the zoom is 15.
        val metrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        val width = metrics.widthPixels
        val zoom = equator_length  / (radius * 2 * 1.1 * MapFragment.milesToMeters)
        // toInt cuts off the fraction, so the level rounds down to a wider view and the circle
        // stays inside it.
        return (ln(zoom) / ln(2.0)).toInt()
    }

    companion object {
        /**
         * Length of the equator in meters; the same meter units are used for the circle span in
         * calcZoom.
         */
        private val equator_length = 4.0075016E7
        private val initialRadius = 0.1f
    }
}

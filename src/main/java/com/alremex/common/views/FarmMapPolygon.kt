/*
 * Lets the user draw a closed search area on the farm map by tapping points, then sends that
 * outline to the property service for counts and reports. In draw mode each map tap adds a circle
 * marker joined to the previous point by a line. `markers` maps each marker, in drawing order, to
 * the line that ends at it. Tapping the start marker closes the outline and checks it with a
 * segment intersection test; tapping any other marker removes it and every later point. `getCount`
 * must run first, because it fills `shape`, which both service methods and `setShape` then read.
 */
package com.alremex.common.views

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import com.alremex.common.models.CloudFarmReport
import com.alremex.common.models.FarmCount
import com.alremex.common.models.LatLong
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.common.utils.services.WebServiceFarmReport
import com.alremex.common.utils.services.WebServiceResult
import com.alremex.propertyforcecore.R

import compgeom.RLineSegment2D
import compgeom.RPoint2D
import compgeom.Rational
import compgeom.algorithms.ShamosHoey

import java.util.LinkedHashMap
import java.util.LinkedHashSet

import org.parceler.Parcels

class FarmMapPolygon : FarmMap() {

    /**
     * Becomes true only when `validatePolygon` finds more than two markers and no crossing
     * segments; every edit that removes a line or clears the map sets it back to false.
     */
    private var validPolygon: Boolean = false
    /**
     * Insertion order is drawing order; the start marker's value stays null until a closing line
     * is drawn back to it.
     */
    private var markers: LinkedHashMap<Marker, Polyline?>? = null
    private var startMarker: Marker? = null
    /**
     * End point of the most recent line, or null when no point has been placed yet; the next line
     * starts here.
     */
    private var previousPoint: LatLng? = null
    /**
     * Outline sent to the service, built by `getCount` from the marker positions.
     */
    private var shape: ArrayList<LatLong>? = null

    override fun getHelpText(): String {
        return resources.getString(R.string.farm_map_help_polygon)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        markers = LinkedHashMap()
        setMarkerClickListener { markerClicked(it) }

        return rootView!!
    }

    private fun markerClicked(marker: Marker) {
        if (drawMode) {
            logger!!.info("onMarkerClick in drawMode, checking if start marker")

            // Tapping the start marker toggles between opening and closing the outline.
            if (marker == startMarker) {
                logger!!.info("onMarkerClick start marker tapped")

                if (validPolygon) {
                    // On a closed outline, the start marker's entry holds the closing line, so
                    // removing it reopens the shape and lets more points be added.
                    val polyline = markers!![startMarker!!]

                    if (polyline != null) {
                        validPolygon = false
                        polyline.remove()
                        markers!![startMarker!!] = null
                    }

                // closing the polygon
                } else {
                    val position = marker.position
                    // Draws a line from the last point back to the start marker without creating a
                    // new marker.
                    addPoint(position, false)

                    // The start marker is already counted, so at least three markers are needed to
                    // close a shape; fewer clears everything.
                    if (markers!!.size > 2) {
                        finishPolygon()

                        if (validPolygon) {
                            getMainActivity {
                                it.track("neighborhood_farm", "draw_polygon")
                            }
                        }
                    } else
                        clearPolygon()
                }
            } else {
                logger!!.info("onMarkerClick not the start marker, undoing")
                undo(marker)
            }
        }
    }

    override fun onMapClick(point: LatLng) {
        if (drawMode) {
            if (validPolygon)
                Toast.makeText(activity, R.string.search_area_complete, Toast.LENGTH_SHORT).show()
            else
                addPoint(point, true)
        }

        super.onMapClick(point)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.doneBtn -> finishPolygon()
            R.id.clearBtn -> clearPolygon()
            R.id.reportCountBtn -> getCount()
            else -> super.onClick(v)
        }
    }

    override fun getCount() {
        getMainActivity { activity ->
            if (!validPolygon) {
                DialogUtils.getInstance().showDialog(activity, getString(R.string.error_no_search_area))

            } else {
                getCountBtn!!.isEnabled = false
                activity.showProgress(R.string.retrieving_farm_count)
                // With markers A, B, C, the keys give A, B, C and the start marker is appended
                // again, so `shape` is [A, B, C, A].
                shape = ArrayList<LatLong>()

                for (marker in markers!!.keys) {
                    Log.d("Polygon Map", marker.position.toString())
                    shape!!.add(convert(marker.position))
                }

                Log.d("Polygon Map", startMarker!!.position.toString())
                shape!!.add(convert(startMarker!!.position))

                super.getCount()
            }
        }
    }

    override fun getFarmCountFromService(activity: FragmentActivity, callback: (WebServiceResult<FarmCount>) -> Unit,
                                         failure: (Throwable) -> Unit) {

        val params = Bundle()
        // Both service calls read `shape` as filled by the last `getCount`, wrapped with Parceler
        // under the "shape" key.
        params.putParcelable("shape", Parcels.wrap(shape))

        PropertyInfoService.getInstance(activity) { instance ->
            instance.getFarmCount(farmFilters!!.filter, params, activity,
                    { result -> callback(result!!) },
                    { e -> failure(e!!) })
        }
    }

    override fun getFarmReportFromService(context: FragmentActivity, success: (WebServiceResult<WebServiceFarmReport>) -> Unit, failure: (Throwable) -> Unit) {
        val params = Bundle()
        params.putParcelable("shape", Parcels.wrap(shape))

        // Filters can be null at this point, so they are rebuilt from the root view before the
        // request uses them.
        if (farmFilters == null) {
            farmFilters = FarmFilters(rootView!!, context)

            DialogUtils.getInstance().showDialog(
                    context,
                    "An error occurred and filters have been reset. If your search used filters, please go back and set your filters again."
            )
        }

        PropertyInfoService.getInstance(context) { instance ->
            instance.getFarmReport(farmFilters!!.filter, params, context,
                    { result -> success(result) },
                    { e -> failure(e!!) })
        }
    }

    /**
     * Moving any marker discards the whole outline rather than redrawing its lines.
     */
    override fun markerMoved() {
        clearPolygon()
    }

    override fun setShape(report: CloudFarmReport, reportContent: WebServiceFarmReport?, callback: () -> Unit) {
        // Appends the first point once more, so the [A, B, C, A] built by `getCount` is stored as
        // [A, B, C, A, A].
        val polygon = ArrayList(shape!!)
        polygon.add(shape!![0])

        report.setShape(polygon)

        // Clearing the map must touch views, so it is sent to the UI thread. `callback` is called
        // right after, and does not wait for the clearing if that has to be posted.
        activity!!.runOnUiThread {
            // Remove the neighborhood markers
            clearPolygon()
        }

        callback()
    }

    private fun convert(point: LatLng): LatLong {
        return LatLong(point.latitude, point.longitude)
    }

    private fun finishPolygon() {
        // With no points, Done simply leaves draw mode; otherwise the outline must pass validation
        // first.
        if (markers!!.size == 0) {
            toggleDrawMode()

        } else if (validatePolygon()) {
            toggleDrawMode()

        } else {
            Toast.makeText(activity, R.string.error_invalid_search_area, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Removes the tapped marker and every marker placed after it, with their lines. The last
     * marker kept becomes the new line start, so tapping B in A, B, C leaves only A and the next
     * tap draws from A.
     */
    private fun undo(marker: Marker) {
        var found = false
        var lastSuccessfulPoint: LatLng? = null

        val iterator = markers!!.entries.iterator()

        while (iterator.hasNext()) {
            val entry = iterator.next()
            val mkr = entry.key
            val polyline = entry.value

            if (!found && mkr == marker)
                found = true

            if (found) {
                mkr.remove()

                if (polyline != null)
                    polyline.remove()

                // Removing through the iterator keeps the loop valid while the map is changed.
                iterator.remove()
                validPolygon = false

            } else
                lastSuccessfulPoint = mkr.position
        }

        previousPoint = lastSuccessfulPoint
    }

    private fun clearPolygon() {
        logger!!.info("clearPolygon removing " + markers!!.size + " markers")

        clearMap()
        startMarker = null
        markers!!.clear()
        previousPoint = null
        validPolygon = false

        // Also drops the saved map center, zoom and shape so a later visit does not restore the
        // discarded outline.
        storage!!.removeItem("farm_map_center")
        storage!!.removeItem("farm_map_zoom")
        storage!!.removeItem("farm_map_shape")
    }

    private fun addPoint(point: LatLng, createMarker: Boolean) {
        // Captured before the asynchronous marker callback, so it reflects whether this tap is the
        // first point.
        val firstPoint = previousPoint == null

        if (createMarker) {
            addMarker(MarkerBuilder(point).anchorDistance(0.5f).markerResource(R.drawable.map_circle)) { marker ->

                if (firstPoint) {
                    logger!!.info("Start marker not set, setting it now")
                    startMarker = marker
                } else {
                    logger!!.info("Start marker already set")
                }

                addPoint(marker)
                // Set only after the line is requested, so `addPoint(marker)` still draws from the
                // prior point.
                previousPoint = marker.position
            }
        } else {
            addPoint(startMarker!!)
        }
    }

    private fun addPoint(m: Marker) {
        val activity = activity

        if (previousPoint != null) {
            logger!!.info("Adding line")

            addLine(previousPoint!!, m.position, FarmMap.DRAW_COLOR) {
                // The entry is stored only once the line exists, so the marker is counted only
                // after its line is drawn.
                polyline -> markers!![m] = polyline
                showMarkerInstructions(activity)
                logger!!.info("Added marker, there are now " + markers!!.size)
            }
        } else {
            logger!!.info("Adding start point of line")
            // The first point has no incoming line, so its entry holds null.
            markers!![m] = null
            showMarkerInstructions(activity)
        }
    }

    private fun showMarkerInstructions(activity: FragmentActivity?) {
        // Shown once per `instructionsShown`, not once per marker.
        if (!instructionsShown) {
            Toast.makeText(activity, R.string.point_delete_instructions, Toast.LENGTH_SHORT).show()
            instructionsShown = true
        }
    }

    private fun validatePolygon(): Boolean {
        validPolygon = false

        logger!!.debug("Validating polygon, with " + markers!!.size + " lines")

        if (markers!!.size > 2) {
            val segments = LinkedHashSet<RLineSegment2D>()

            // Only each line's first and last points are used, each turned into one segment; the
            // start marker's null entry is skipped.
            for (polyline in markers!!.values) {
                if (polyline != null) {
                    val points = polyline.points
                    val latLng0 = points[0]
                    val latLng1 = points[(points.size - 1)]

                    val point0 = getPoint(latLng0)
                    val point1 = getPoint(latLng1)

                    if (point0 == null || point1 == null) {
                        // `validPolygon` is still false here, so a coordinate that cannot be
                        // converted rejects the shape.
                        return validPolygon
                    }
                    else if (point0 == point1) {
                        logger!!.warning("Attempt to create a line segment from two equal points: " + latLng0.latitude + ", " + latLng0.longitude + " and " + latLng1.latitude + ", " + latLng1.longitude + ". Marker count: " + markers!!.size)
                        return false
                    }
                    else {
                        segments.add(RLineSegment2D(point0, point1))
                    }
                }
            }

            // The shape is valid only if the library reports no intersection among the collected
            // segments.
            validPolygon = !ShamosHoey.intersectionExists(segments, true)
        }

        logger!!.debug("Valid polygon: " + validPolygon)
        return validPolygon
    }

    private fun getPoint(latLng: LatLng): RPoint2D? {
        // Reject coordinates that don't convert to a valid rational
        val latRat = Rational(latLng.latitude.toString())
        // Uses exact rationals built from each coordinate's decimal text, such as "37.5", with
        // latitude as x and longitude as y for every point.
        val lngRat = Rational(latLng.longitude.toString())

        if (latRat.isNaN() || lngRat.isNaN()) {
            logger!!.warning("Invalid coordinates " + latLng.latitude + ", " + latLng.longitude + " when attempting to create point for polygon validation")
            return null
        }

        return RPoint2D(latRat, lngRat)
    }
}

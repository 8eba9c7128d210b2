// Stand-in for the Maps SDK (com.google.android.gms.maps), which is served only for AndroidX and
// needs Google Play services: a support-library fragment with a plain view, and a GoogleMap that
// keeps its markers, listeners and camera, projects with Web Mercator over the view's size and
// turns a tap on the view into a marker click or a map click. It draws no map.
package com.google.android.gms.maps

import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap?)
}

class CameraUpdate(val target: LatLng, val zoom: Float?)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
    fun newLatLng(latLng: LatLng) = CameraUpdate(latLng, null)
}

class UiSettings {
    var isMyLocationButtonEnabled = true
}

/** Web Mercator over a view of width x height pixels, 256 pixels for the world at zoom 0. */
class Projection(private val camera: CameraPosition, private val width: Int, private val height: Int) {
    private val worldSize = 256 * 2.0.pow(camera.zoom.toDouble())

    private fun x(longitude: Double) = (longitude + 180) / 360 * worldSize
    private fun y(latitude: Double) = (1 - ln(tan(PI / 4 + Math.toRadians(latitude) / 2)) / PI) / 2 * worldSize

    fun toScreenLocation(location: LatLng): Point {
        return Point((x(location.longitude) - x(camera.target.longitude) + width / 2.0).toInt(),
                (y(location.latitude) - y(camera.target.latitude) + height / 2.0).toInt())
    }

    fun fromScreenLocation(point: Point): LatLng {
        val worldX = point.x - width / 2.0 + x(camera.target.longitude)
        val worldY = point.y - height / 2.0 + y(camera.target.latitude)
        val latitude = Math.toDegrees(2 * atan(exp((1 - 2 * worldY / worldSize) * PI)) - PI / 2)
        return LatLng(latitude, worldX / worldSize * 360 - 180)
    }

    val visibleRegion: VisibleRegion
        get() = VisibleRegion(LatLngBounds(fromScreenLocation(Point(0, height)), fromScreenLocation(Point(width, 0))))
}

class GoogleMap internal constructor(private val view: View) {

    interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker?): Boolean
    }

    interface OnMapClickListener {
        fun onMapClick(latLng: LatLng?)
    }

    interface OnCameraMoveListener {
        fun onCameraMove()
    }

    private val markers = ArrayList<Marker>()
    private var markerClickListener: OnMarkerClickListener? = null
    private var mapClickListener: OnMapClickListener? = null
    private var cameraMoveListener: OnCameraMoveListener? = null

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    /**
     * This is a plain flag in the stub, while the Maps SDK throws SecurityException when it is set
     * to true without location permission.
     */
    var isMyLocationEnabled = false
    val uiSettings = UiSettings()

    val projection: Projection
        get() = Projection(cameraPosition, view.width, view.height)

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(options)
        markers.add(marker)
        return marker
    }

    fun clear() {
        markers.clear()
    }

    /**
     * Jumps at once and calls the move listener a single time, while the Maps SDK animates over
     * time and reports moves along the way.
     */
    fun animateCamera(update: CameraUpdate) {
        cameraPosition = CameraPosition(update.target, update.zoom ?: cameraPosition.zoom)
        cameraMoveListener?.onCameraMove()
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        mapClickListener = listener
    }

    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) {
        cameraMoveListener = listener
    }

    /** A tap reaches the top marker whose icon covers it, else the map. */
    internal fun onTap(x: Float, y: Float) {
        val marker = markers.lastOrNull {
            val point = projection.toScreenLocation(it.position)
            val half = (it.icon?.bitmap?.width ?: 48) / 2
            abs(point.x - x) <= half && abs(point.y - y) <= half
        }
        if (marker != null) {
            // The listener's result is ignored here; in the Maps SDK, a false result also lets the
            // map center the marker and show its info window.
            markerClickListener?.onMarkerClick(marker)
        } else {
            mapClickListener?.onMapClick(projection.fromScreenLocation(Point(x.toInt(), y.toInt())))
        }
    }
}

class SupportMapFragment : Fragment() {

    private var map: GoogleMap? = null
    private val pending = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = FrameLayout(inflater.context)
        view.setBackgroundColor(Color.rgb(232, 240, 224))
        val googleMap = GoogleMap(view)
        view.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) googleMap.onTap(event.x, event.y)
            true
        }
        map = googleMap
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int) {
                v.removeOnLayoutChangeListener(this)
                pending.forEach { deliver(it) }
                pending.clear()
            }
        })
    }

    /** The map is ready once its view is laid out; the callback comes on the main thread. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        // There is no main-thread check here, unlike the Maps SDK, which throws when getMapAsync
        // is called off the main thread.
        if (view?.isLaidOut == true) deliver(callback) else pending.add(callback)
    }

    private fun deliver(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

// Stand-in for the Maps SDK's model classes (com.google.android.gms.maps.model), which are served
// only for AndroidX and need Google Play services: just the members that the app calls.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/** Public fields, as android-maps-utils reads them. */
class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    val center: LatLng
        get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)

    /**
     * Plain ranges are compared, so bounds that cross the 180th meridian contain nothing here,
     * unlike the Maps SDK, which handles that wrap.
     */
    fun contains(point: LatLng): Boolean {
        return point.latitude in southwest.latitude..northeast.latitude &&
                point.longitude in southwest.longitude..northeast.longitude
    }
}

class VisibleRegion(val latLngBounds: LatLngBounds)

class CameraPosition(val target: LatLng, val zoom: Float)

class BitmapDescriptor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    fun fromBitmap(image: Bitmap): BitmapDescriptor = BitmapDescriptor(image)
}

class MarkerOptions {
    var position: LatLng? = null
    var title: String? = null
    var snippet: String? = null
    var icon: BitmapDescriptor? = null

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
}

class Marker(options: MarkerOptions) {
    val position: LatLng = options.position ?: LatLng(0.0, 0.0)
    var icon: BitmapDescriptor? = options.icon
        private set

    fun setIcon(icon: BitmapDescriptor?) {
        this.icon = icon
    }
}

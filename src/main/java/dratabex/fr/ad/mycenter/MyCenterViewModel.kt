/*
 * Turns a place into a list of centers. Every search sends the place, with the stored radius,
 * filter flags and search text, to AdService.poi on an IO thread. It then posts the mapped centers
 * or an error message to LiveData. The place is either the device's fix from localiseAndGetPlaces,
 * which is also posted as the location, or a point given by the map. That place is remembered, so
 * a later text or filter change searches it again. All subscriptions gather in one
 * CompositeDisposable, which is cleared with the ViewModel.
 */
package dratabex.fr.ad.mycenter

import android.annotation.SuppressLint
import android.app.Activity
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.net.UnknownHostException

import okhttp3.Credentials

import dratabex.fr.ad.api.AdService
import dratabex.fr.ad.api.mapper.PoiMapper
import dratabex.fr.ad.api.model.ApiError
import dratabex.fr.ad.domain.AdCenter

/**
 * Finds the device's location and the centers around a place, as LiveData. Every search asks
 * AdService.poi with the last radius, filter and search text.
 */
class MyCenterViewModel : ViewModel() {

    private val adService = AdService.service

    private val disposables = CompositeDisposable()

    private val locationMLD = MutableLiveData<Location>()

    private val centersMLD = MutableLiveData<List<AdCenter>>()

    private val errorMLD = MutableLiveData<ApiError>()

    /**
     * Null until the first search. Until then, a new text or filter is stored but nothing is sent.
     */
    private var lastSearchLocation: Location? = null
    /**
     * Radius, filter and text persist between searches, so each entry point changes only what it
     * is given.
     */
    private var radius = 100
    private var filter = MyCenterFilter(true, true, true, true, true)
    private var searchText = ""

    fun getLocation(): LiveData<Location> {
        return locationMLD
    }

    fun getCenters(): LiveData<List<AdCenter>> {
        return centersMLD
    }

    fun getError(): LiveData<ApiError> {
        return errorMLD
    }

    fun getLastSearchLocation(): Location? {
        return lastSearchLocation
    }

    /**
     * Searches around the device: its last known fix, else the next one. A new localisation drops
     * the search text.
     */
    @SuppressLint("MissingPermission")
    fun localiseAndGetPlaces(activity: Activity, radius: Int, filter: MyCenterFilter = this.filter) {
        this.radius = radius
        this.filter = filter
        searchText = ""
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only enabled providers are used. The first one with a last known fix wins, in the order
        // the manager lists them.
        val providers = locationManager.getProviders(true)
        val lastKnown = providers.mapNotNull { locationManager.getLastKnownLocation(it) }.firstOrNull()
        // The passive provider only passes on the fixes that others ask for.
        val provider = providers.firstOrNull { it != LocationManager.PASSIVE_PROVIDER }
        // If there is neither a last known fix nor a non-passive provider, no search is made and
        // no LiveData changes.
        if (lastKnown != null) {
            onLocation(lastKnown)
        } else if (provider != null) {
            // A minimum time of 0 ms and distance of 0 m ask for the next fix at once. The
            // listener removes itself on that fix, so only one location is used. The main looper
            // delivers the callback on the main thread, where onLocation sets LiveData values
            // directly.
            locationManager.requestLocationUpdates(provider, 0L, 0f, object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    locationManager.removeUpdates(this)
                    onLocation(location)
                }
            }, Looper.getMainLooper())
        }
    }

    fun getPlacesMatchingSearch(query: String) {
        searchText = query
        lastSearchLocation?.let { search(it) }
    }

    fun getPlacesNewFilter(filter: MyCenterFilter) {
        this.filter = filter
        lastSearchLocation?.let { search(it) }
    }

    fun getPlacesAroundMapCurrentCenter(location: Location, radius: Int) {
        this.radius = radius
        // The map's point becomes lastSearchLocation, so later text or filter changes search there
        // rather than around the device. locationMLD keeps the device's fix.
        search(location)
    }

    private fun onLocation(location: Location) {
        locationMLD.value = location
        search(location)
    }

    private fun search(location: Location) {
        lastSearchLocation = location
        val disposable = adService.poi(Credentials.basic("API_LOGIN_PLACEHOLDER", "API_PASSWORD_PLACEHOLDER"),
                location.latitude,
                location.longitude,
                radius,
                MyCenterFilter.getIntFromBool(filter.displayCenters),
                MyCenterFilter.getIntFromBool(filter.displayGarages),
                MyCenterFilter.getIntFromBool(filter.hasSpareParts),
                MyCenterFilter.getIntFromBool(filter.hasWashing),
                MyCenterFilter.getIntFromBool(filter.hasChrono),
                searchText)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->
                            if (result.success) {
                                // A false success posts nothing, so the previous centers stay on
                                // screen.
                                centersMLD.postValue(PoiMapper().toAdCenters(result.result))
                            }
                        },
                        { throwable ->
                            if (throwable is UnknownHostException) {
                                errorMLD.postValue(ApiError("Impossible de charger les centres, vérifiez votre connexion internet"))
                            } else {
                                errorMLD.postValue(ApiError("Impossible de charger les centres, une erreur est survenue"))
                            }
                        }
                )
        disposables.add(disposable)
    }

    override fun onCleared() {
        // Disposes every request still running, so no answer is posted to a ViewModel that is
        // gone.
        disposables.clear()
        super.onCleared()
    }
}

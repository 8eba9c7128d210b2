/*
 * Shows centers on a map or in a list and lets the user filter them, search for them and contact
 * them. The ViewModel does the fetching. onResume first makes sure the location permission and
 * settings are in place, then starts a localised search. LiveData observers pass the results to
 * displayCenters, which fills the shared centers list and adds one marker per center. Tapping a
 * marker finds its center by its index in markers, enlarges the marker and opens the bottom sheet,
 * and loseFocusOnCenter undoes all of this. The filter panel edits currentFilter in place, and the
 * filter is applied on back or through the first menu item.
 */
package dratabex.fr.ad.mycenter.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.SphericalUtil
import com.garbevio.dratabex.fr.layoutbeautifulsample.cards.listanimations.AdCenterCardListAdapter

import dratabex.fr.ad.R
import dratabex.fr.ad.domain.AdCenter
import dratabex.fr.ad.domain.Hour
import dratabex.fr.ad.mycenter.LocationUtils
import dratabex.fr.ad.mycenter.MyCenterFilter
import dratabex.fr.ad.mycenter.MyCenterViewModel

class MyCenterAdActivity : AppCompatActivity(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnCameraMoveListener {

    private lateinit var myCenterViewModel: MyCenterViewModel

    /**
     * Set in onCreate from the layout_bottom_sheet view. focusOnCenter expands the sheet and
     * loseFocusOnCenter collapses it.
     */
    private var sheetBehavior: BottomSheetBehavior<*>? = null
    /**
     * Null until onMapReady runs. Every map call before that is skipped through ?. or a null
     * check.
     */
    private var googleMap: GoogleMap? = null
    /**
     * The marker whose center fills the bottom sheet, or null. onCameraMove does nothing while it
     * is set, and resetFocusedMarkerIcon reads it to restore the normal icon.
     */
    private var focusedMarker: Marker? = null
    private val ZOOM_LEVEL = 10f
    /**
     * Parallel lists: markers[i] is the marker for centers[i]. This holds only when the map
     * existed during displayCenters. Before that, centers fills while markers stays empty, which
     * is why every index lookup is bounds-checked against centers.
     */
    private val centers = ArrayList<AdCenter>()
    private val markers = ArrayList<Marker>()
    /**
     * True while the map is shown and false while the list is shown. Only
     * onSwitchDisplayModeButtonClick flips it. hideFilters reads it to pick the menu icon.
     */
    private var isDisplayingMap = true
    /**
     * Assigned in onCreateOptionsMenu. displayList, showFilters, hideFilters and displayMap all
     * use item 0, so calling any of them before the menu is inflated throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mMenu: Menu

    /**
     * Request code passed with the fine-location permission request in onResume.
     */
    val LOCATION_PERMISSION_REQUEST = 42
    private var isLocationPermissionRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_center_ad)

        //Get Map fragment
        val mapFragment = supportFragmentManager
                .findFragmentById(R.id.map) as? SupportMapFragment
        // onMapReady is called later, once the map is ready. Centers that arrive earlier are kept
        // in centers and get their markers there.
        mapFragment?.getMapAsync(this)

        sheetBehavior = BottomSheetBehavior.from(findViewById<CoordinatorLayout>(R.id.layout_bottom_sheet))
        sheetBehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_HIDDEN -> {
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {

                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> {

                    }
                    // When the user starts dragging the sheet, the camera goes back to the last
                    // search point and the focused marker gets its normal icon back. focusedMarker
                    // itself stays set, so onCameraMove keeps skipping its check.
                    BottomSheetBehavior.STATE_DRAGGING -> {
                        val lastSearchLocation = myCenterViewModel.getLastSearchLocation()
                        if (lastSearchLocation != null) {
                            recenterOnLocation(lastSearchLocation)
                        }
                        resetFocusedMarkerIcon()
                    }
                    BottomSheetBehavior.STATE_SETTLING -> {

                    }
                    BottomSheetBehavior.STATE_HALF_EXPANDED -> {

                    }
                    else -> {
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
        updateTitle(resources.getString(R.string.title_my_ad_center))


        // This comes after the sheet callback is registered. That is safe because the callback
        // reads myCenterViewModel only during a drag, which cannot happen before onCreate has
        // returned.
        myCenterViewModel = ViewModelProviders.of(this).get(MyCenterViewModel::class.java)
        // Every flag starts true. It must be set here, before onResume, because initFilterDisplay
        // and localiseAndGetPlaces read it there.
        currentFilter = MyCenterFilter(true, true, true, true, true)
        myCenterViewModel.getLocation().observe(this, Observer { location ->
            if (location != null) {
                recenterOnLocation(location)
            }
        })
        // A null list is ignored. Any other list replaces what is on the map and in the list.
        myCenterViewModel.getCenters().observe(this, Observer { adCenters -> adCenters?.let { displayCenters(it) } })
        // A null message becomes an empty snackbar text in displayErrorSnackBar.
        myCenterViewModel.getError().observe(this, Observer { error -> error?.let { displayErrorSnackBar(it.message)  } })
        // Shows the search field expanded instead of as an icon.
        findViewById<SearchView>(R.id.searchView).isIconified = false
    }

    override fun onResume() {
        super.onResume()
        // Listeners are set again on each resume. Setting them replaces the earlier ones, so
        // repeating this does not stack them.
        initButtonListeners()
        // Checked on each resume, so returning from the permission dialog or the location settings
        // runs the checks again. Places are fetched only once both are satisfied. The permission is
        // asked once, so a denial that closes the dialog doesn't open it again.
        if (!LocationUtils.isFineLocationPermissionGranted(this)) {
            // Android M Permission check
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationPermissionRequested) {
                isLocationPermissionRequested = true
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST)
            }
        }else if(!LocationUtils.isLocationEnabled(this)) {
            LocationUtils.enableLocation(this)
        }else{
            // The current filter goes with the first search, and the radius comes from getRadius,
            // which returns 100 until the map exists.
            myCenterViewModel.localiseAndGetPlaces(this@MyCenterAdActivity, getRadius(), currentFilter)
            findViewById<RecyclerView>(R.id.center_list_recycler)?.layoutManager = android.support.v7.widget.LinearLayoutManager(this)
            // The adapter wraps the same centers list that displayCenters clears and refills. Its
            // notifyDataSetChanged is therefore enough to refresh the list. A new adapter is built
            // on each resume that gets this far.
            findViewById<RecyclerView>(R.id.center_list_recycler)?.adapter = AdCenterCardListAdapter(centers)
            findViewById<RecyclerView>(R.id.center_list_recycler)?.adapter?.notifyDataSetChanged()
            hideKeyboard(this)
        }

    }

    private fun displayErrorSnackBar(message: String?){
        // Anchored to the map_activity view. A null message becomes an empty string because make
        // needs text.
        val snackbar: Snackbar = Snackbar.make(findViewById(R.id.map_activity), message ?: "", Snackbar.LENGTH_LONG)
        val sbView = snackbar.view
        // Reaches into the support library's own snackbar layout to recolour the text white on the
        // accent background.
        val textView = sbView.findViewById(android.support.design.R.id.snackbar_text) as TextView
        textView.setTextColor(Color.WHITE)
        sbView.setBackgroundColor(resources.getColor(R.color.colorAccent))
        snackbar.show()
    }

    private fun initButtonListeners() {
        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object: SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning true marks the submit as handled.
                myCenterViewModel.getPlacesMatchingSearch(query)
                return true
            }

            // Returning false leaves text changes to the default behaviour, so typing alone starts
            // no search.
            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }

        })
        findViewById<SearchView>(R.id.searchView).setOnCloseListener(object: SearchView.OnCloseListener {
            // Returning true overrides SearchView's default close handling. The search-here button
            // is hidden and a new localised search starts from the device location.
            override fun onClose(): Boolean {
                hideSearchHereButton()
                myCenterViewModel.localiseAndGetPlaces(this@MyCenterAdActivity, getRadius())
                return true
            }
        })
        findViewById<FloatingActionButton>(R.id.filter_button).setOnClickListener { showFilters() }
        findViewById<Button>(R.id.search_here_button).setOnClickListener { searchHere() }
        findViewById<FloatingActionButton>(R.id.my_location_button).setOnClickListener { myCenterViewModel.localiseAndGetPlaces(this, getRadius()) }
        // An empty click listener makes the sheet clickable, so taps on it are consumed there and
        // do not reach the views underneath.
        findViewById<CoordinatorLayout>(R.id.layout_bottom_sheet).setOnClickListener {  }
        // The sheet's cancel icon runs the same unfocus path as a tap on empty map.
        findViewById<ImageView>(R.id.cancel_button).setOnClickListener { loseFocusOnCenter() }

        initFilterDisplay()
        initFiltersButtons()
    }

    private lateinit var currentFilter: MyCenterFilter

    /**
     * Gives each enabled filter the highlight background and clears it from disabled ones
     * (resource 0 removes the background). Called after every flag change so the panel always
     * matches currentFilter.
     */
    private fun initFilterDisplay(){
        if(currentFilter.displayCenters) findViewById<View>(R.id.center_filter).setBackgroundResource(R.drawable.filter_element_background)
        else findViewById<View>(R.id.center_filter).setBackgroundResource(0)
        if(currentFilter.displayGarages) findViewById<View>(R.id.garage_filter).setBackgroundResource(R.drawable.filter_element_background)
        else findViewById<View>(R.id.garage_filter).setBackgroundResource(0)
        if(currentFilter.hasChrono) findViewById<View>(R.id.chrono_filter).setBackgroundResource(R.drawable.filter_element_background)
        else findViewById<View>(R.id.chrono_filter).setBackgroundResource(0)
        if(currentFilter.hasSpareParts) findViewById<View>(R.id.spare_parts_filter).setBackgroundResource(R.drawable.filter_element_background)
        else findViewById<View>(R.id.spare_parts_filter).setBackgroundResource(0)
        if(currentFilter.hasWashing) findViewById<View>(R.id.whashing_filter).setBackgroundResource(R.drawable.filter_element_background)
        else findViewById<View>(R.id.whashing_filter).setBackgroundResource(0)
    }

    /**
     * Keeps at least one of centers and garages enabled. Turning centers on always works. Turning
     * it off works only while garages is also on: with centers=true and garages=false, a tap falls
     * through both branches and nothing changes.
     */
    private fun updateDisplayCenterFilter(){
        if(!currentFilter.displayCenters) {
            currentFilter.displayCenters = true
            initFilterDisplay()
        }else if(currentFilter.displayCenters && currentFilter.displayGarages){
            currentFilter.displayCenters = false
            initFilterDisplay()
        }
    }

    /**
     * Mirrors updateDisplayCenterFilter with the roles swapped. Garages can be turned off only
     * while centers stays enabled.
     */
    private fun updateDisplayGarageFilter(){
        if(!currentFilter.displayGarages) {
            currentFilter.displayGarages = true
            initFilterDisplay()
        }else if(currentFilter.displayCenters && currentFilter.displayGarages){
            currentFilter.displayGarages = false
            initFilterDisplay()
        }
    }

    /**
     * Keeps at least one of spare parts, chrono and washing enabled. For example, with only
     * hasSpareParts true, a tap on it changes nothing. Once chrono or washing is on, the same tap
     * turns spare parts off.
     */
    private fun updateSparePartFilter() {
        if(!currentFilter.hasSpareParts) {
            currentFilter.hasSpareParts = true
            initFilterDisplay()
        }else if(currentFilter.hasSpareParts && (currentFilter.hasChrono || currentFilter.hasWashing)){
            currentFilter.hasSpareParts = false
            initFilterDisplay()
        }
    }

    /**
     * Same rule as updateSparePartFilter. Chrono is turned off only while spare parts or washing
     * is still enabled.
     */
    private fun updateChronoFilter() {
        if(!currentFilter.hasChrono) {
            currentFilter.hasChrono = true
            initFilterDisplay()
        }else if(currentFilter.hasChrono && (currentFilter.hasSpareParts || currentFilter.hasWashing)){
            currentFilter.hasChrono = false
            initFilterDisplay()
        }
    }

    /**
     * Same rule for washing. It goes off only while spare parts or chrono remains enabled.
     */
    private fun updateWashingFilter() {
        if(!currentFilter.hasWashing) {
            currentFilter.hasWashing = true
            initFilterDisplay()
        }else if(currentFilter.hasWashing && (currentFilter.hasSpareParts || currentFilter.hasChrono)){
            currentFilter.hasWashing = false
            initFilterDisplay()
        }
    }

    /**
     * The switch is chosen from the current mode and the flag is flipped afterwards. displayList
     * and displayMap therefore never read the new value.
     */
    private fun onSwitchDisplayModeButtonClick() {
        if (isDisplayingMap) {
            //display list
            displayList()
        } else {
            //display Map
            displayMap()
        }
        isDisplayingMap = !isDisplayingMap
    }

    /**
     * Each filter has two tap targets, its container view and its image button. Both call the same
     * update method, so either one toggles the filter under the same rules.
     */
    private fun initFiltersButtons() {
        findViewById<View>(R.id.center_filter).setOnClickListener {
            updateDisplayCenterFilter()
        }
        findViewById<ImageButton>(R.id.centerButton).setOnClickListener {
            updateDisplayCenterFilter()
        }
        findViewById<View>(R.id.garage_filter).setOnClickListener {
            updateDisplayGarageFilter()
        }
        findViewById<ImageButton>(R.id.garageButton).setOnClickListener {
            updateDisplayGarageFilter()
        }
        findViewById<View>(R.id.spare_parts_filter).setOnClickListener {
            updateSparePartFilter()
        }
        findViewById<ImageButton>(R.id.sparePartsButton).setOnClickListener {
            updateSparePartFilter()
        }
        findViewById<View>(R.id.chrono_filter).setOnClickListener {
            updateChronoFilter()
        }
        findViewById<ImageButton>(R.id.chronoButton).setOnClickListener {
            updateChronoFilter()
        }
        findViewById<View>(R.id.whashing_filter).setOnClickListener {
            updateWashingFilter()
        }
        findViewById<ImageButton>(R.id.washingButton).setOnClickListener {
            updateWashingFilter()
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.my_center_activity_menu, menu)
        if (menu != null) {
            mMenu = menu
            // Colours the first item's title for the moment its icon is removed in showFilters.
            val spanString: Spannable = SpannableString(mMenu.getItem(0).title)
            spanString.setSpan(ForegroundColorSpan(ContextCompat.getColor(this,R.color.adBlue)), 0, spanString.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            mMenu.getItem(0).title = spanString
            // Puts the screen into map mode with the list icon, matching the initial
            // isDisplayingMap of true. It runs here because displayMap needs mMenu.
            displayMap()
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The same item has two roles. While the filter panel is open it applies currentFilter
            // to a new search and closes the panel. Otherwise it switches between map and list.
            R.id.action_switch_display_mode -> {
                if (isSelectingFilter) {
                    myCenterViewModel.getPlacesNewFilter(currentFilter)
                    hideFilters()
                } else {
                    onSwitchDisplayModeButtonClick()
                }
                true
            }
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Colours the whole title and turns the up arrow back on. showFilters calls this first and
     * then disables the arrow, so that order has to stay.
     */
    private fun updateTitle(titleText: String) {
        val titleSpan = SpannableString(titleText)
        titleSpan.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)), 0, titleSpan.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        val actionbar = supportActionBar
        actionbar?.title = titleSpan
        actionbar?.setDisplayHomeAsUpEnabled(true)
        actionbar?.setHomeButtonEnabled(true)
        actionbar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
    }

    /**
     * Shows the search-here button once the last search point leaves the visible area, and hides
     * it while the point is in view. For example, panning until that point is off screen makes the
     * button appear. Nothing happens while a marker is focused, before any search, or before the
     * map has bounds.
     */
    override fun onCameraMove() {
        if(focusedMarker != null) return
        val latLngBounds = googleMap?.projection?.visibleRegion?.latLngBounds
        if(latLngBounds != null){
            val latCenter = myCenterViewModel.getLastSearchLocation()?.latitude
            val longCenter = myCenterViewModel.getLastSearchLocation()?.longitude
            if(latCenter != null && longCenter != null) {
                if (latLngBounds.contains(LatLng(
                                latCenter,
                                longCenter))){

                    hideSearchHereButton()
                }else{
                    showSearchHereButton()
                }
            }
        }
    }

    /**
     * A tap on empty map closes an open center. With nothing focused the tap is ignored.
     */
    override fun onMapClick(latLng: LatLng?) {
        if(focusedMarker != null){
            loseFocusOnCenter()
        }
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     */
    override fun onMapReady(googleMap: GoogleMap?) {

        if (googleMap != null) {
            this.googleMap = googleMap
            googleMap.setOnMarkerClickListener(this)
            googleMap.setOnMapClickListener(this)
            googleMap.setOnCameraMoveListener(this)
            // Centers that came before the map get their markers now.
            displayCenters(ArrayList(centers))
            // Centers the camera on a location that arrived before the map, since the observer's
            // recenterOnLocation call did nothing without a map.
            val location = myCenterViewModel.getLocation().value
            if(location != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), ZOOM_LEVEL))
            }

            // The blue location dot is enabled only with permission granted. The map's own
            // location button is turned off because my_location_button starts a fresh localised
            // search instead.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.isMyLocationEnabled = true
                val uiSettings = googleMap.uiSettings
                uiSettings.isMyLocationButtonEnabled = false
            }
        }
    }

    override fun onMarkerClick(marker: Marker?): Boolean {

        if (marker != null) {
            // The previous focus is released first, so its icon goes back to normal before this
            // marker becomes focusedMarker.
            if(focusedMarker != null){
                loseFocusOnCenter()
            }
            // The center is found by position in markers. A marker not in the list, or with an
            // index beyond centers, is consumed without any focus.
            val index = markers.indexOf(marker)
            if(index >= 0 && index < centers.size){
                val center = centers[index]
                if(center.type == AdCenter.TYPE_GARAGE){
                    // Redraws the marker at 120 by 120 pixels to mark it as focused.
                    // resetFocusedMarkerIcon later restores the size from getIconAsBitmap.
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(getIconAsBitmap(R.drawable.garage_marker), 120, 120, false)))
                }else{
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(getIconAsBitmap(R.drawable.center_round_marker), 120, 120, false)))
                }
                focusedMarker = marker
                googleMap?.let {
                    val mapContainer = findViewById<RelativeLayout>(R.id.map_container)
                    val height = mapContainer.height
                    val markerLocation = LatLng(marker.position.latitude, marker.position.longitude)
                    val markerPoint = it.projection.toScreenLocation(markerLocation)
                    // The camera moves to a point a quarter of the container height below the
                    // marker, which shifts the marker up by that amount. For example, with a
                    // height of 1600 and the marker at y=500, the camera centers on y=900 and the
                    // marker ends up 400 pixels above the middle, clear of the sheet.
                    val targetPoint = Point(markerPoint.x,markerPoint.y + (height / 4))
                    val targetLocation = it.projection.fromScreenLocation(targetPoint)
                    it.animateCamera(CameraUpdateFactory.newLatLng(targetLocation))
                }
                focusOnCenter(center)
            }
            // Returning true stops the map's default marker behaviour of moving the camera and
            // opening an info window.
            return true
        }
        return false
    }

    /**
     * Searches around the camera's current center with the radius of the current view. The button
     * is hidden first, and no search runs before the map has a camera position.
     */
    private fun searchHere() {
        val location = Location("Manual")
        hideSearchHereButton()
        googleMap?.cameraPosition?.target?.let { target ->
            location.latitude = target.latitude
            location.longitude = target.longitude
            myCenterViewModel.getPlacesAroundMapCurrentCenter(location, getRadius())
        }
    }

    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view = activity.currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            // A plain view is created only to obtain a window token when no view has focus.
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun openMapsItinerary(adCenter: AdCenter) {
        loseFocusOnCenter()
        hideKeyboard(this)
        // The address is placed in a navigation URI. Setting it on the maps app's launch intent
        // with ACTION_VIEW opens route guidance to that address.
        val uri = String.format("google.navigation:q=%s", adCenter.address)
        val intent = packageManager.getLaunchIntentForPackage("com.google.android.apps.maps")!!
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse(uri)
        startActivity(intent)
    }

    private fun call(adCenter: AdCenter) {
        loseFocusOnCenter()
        hideKeyboard(this)
        val checkPermission = checkPermission(Manifest.permission.CALL_PHONE, android.os.Process.myPid(), android.os.Process.myUid())
        // Without CALL_PHONE, only the permission request (code 1) runs and no call starts. The
        // user has to tap the call icon again after granting.
        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 1)
        } else {
            // Spaces are stripped from the number, so "01 23" becomes tel:0123.
            val theIntent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + adCenter.tel.replace(" ","")))
            theIntent.action = Intent.ACTION_VIEW
            startActivity(theIntent)
        }
    }

    /**
     * Does nothing until the map is ready or when no location is given. Otherwise it moves the
     * camera at ZOOM_LEVEL.
     */
    private fun recenterOnLocation(location: Location?) {
        if (googleMap != null && location != null) {
            googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), ZOOM_LEVEL))
        }
    }

    /**
     * Radius in kilometres, taken from the view's center to its northeast corner and truncated.
     * For example, 12,700 m gives 12. It returns 100 when there is no map or no visible region
     * yet.
     */
    private fun getRadius(): Int {
        val latLngBounds = googleMap?.projection?.visibleRegion?.latLngBounds
        if(latLngBounds != null){
            return (SphericalUtil.computeDistanceBetween(latLngBounds.center, latLngBounds.northeast)/1000).toInt()
        }
        return 100
    }

    /**
     * Replaces all shown results. Markers are removed by clearing the map, the list is refreshed,
     * and a new marker is added for each center. The caller must not pass this.centers itself.
     * Without a map, no markers are added and markers stays empty.
     */
    private fun displayCenters(centers: List<AdCenter>) {
        this.centers.clear()
        this.centers.addAll(centers)
        googleMap?.clear()
        markers.clear()
        findViewById<RecyclerView>(R.id.center_list_recycler)?.adapter?.notifyDataSetChanged()
        for (center in centers) {
            var marker: Marker? = null
            // Garages get the garage marker and every other type gets the round center marker,
            // both at the default size.
            if (center.type == AdCenter.TYPE_GARAGE) {
                marker = googleMap?.addMarker(MarkerOptions()
                        .position(LatLng(center.lat, center.lng))
                        .title(center.name)
                        .snippet("Quel beau centre")
                        .icon(BitmapDescriptorFactory.fromBitmap(getIconAsBitmap(R.drawable.garage_marker))))
                if (marker != null) {
                    markers.add(marker)
                }
            } else {
                marker = googleMap?.addMarker(MarkerOptions()
                        .position(LatLng(center.lat, center.lng))
                        .title(center.name)
                        .snippet("Quel beau centre")
                        .icon(BitmapDescriptorFactory.fromBitmap(getIconAsBitmap(R.drawable.center_round_marker))))
                if (marker != null) {
                    markers.add(marker)
                }
            }
        }
    }

    /**
     * Draws the drawable into a square ARGB bitmap whose side is the maker_size dimension. If the
     * drawable cannot be loaded, the bitmap comes back blank and transparent.
     */
    private fun getIconAsBitmap(imageResource: Int): Bitmap {

        val markerSize = resources.getDimensionPixelSize(R.dimen.maker_size)

        val bitmap = Bitmap.createBitmap(markerSize, markerSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val drawable = ContextCompat.getDrawable(this, imageResource)
        drawable?.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable?.draw(canvas)
        return bitmap
    }

    /**
     * Fills the sheet with this center's name, hours and address, and rebinds the itinerary and
     * call icons to it, replacing the previous center's listeners. Then it expands the sheet
     * unless it is already expanded.
     */
    private fun focusOnCenter(center: AdCenter) {
        hideKeyboard(this)
        hideSearchHereButton()
        findViewById<TextView>(R.id.center_name_bs).text = center.name
        displayCenterHours(center)
        findViewById<TextView>(R.id.center_address_bs).text = center.address
        findViewById<ImageView>(R.id.itinerary_icon_bs).setOnClickListener {
            openMapsItinerary(center)
        }
        findViewById<ImageView>(R.id.call_icon_bs).setOnClickListener {
            call(center)
        }

        if (sheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
            return
        }
        sheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun loseFocusOnCenter() {
        // A sheet already collapsed, or one the user is dragging, is left alone, so the user's
        // drag is not overridden.
        if (sheetBehavior?.state != BottomSheetBehavior.STATE_COLLAPSED && sheetBehavior?.state != BottomSheetBehavior.STATE_DRAGGING) {
            sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        // Must run before focusedMarker is cleared, because resetFocusedMarkerIcon finds the
        // marker through that field.
        resetFocusedMarkerIcon()
        val lastSearchLocation = myCenterViewModel.getLastSearchLocation()
        if (lastSearchLocation != null) {
            recenterOnLocation(lastSearchLocation)
        }
        focusedMarker = null
    }

    private fun resetFocusedMarkerIcon() {
        // With no focused marker, indexOf(null) gives -1 and nothing is redrawn.
        val index = markers.indexOf(focusedMarker)
        if (index >= 0 && index < centers.size) {
            if (centers[index].type == AdCenter.TYPE_GARAGE) {
                focusedMarker?.setIcon(BitmapDescriptorFactory.fromBitmap(getIconAsBitmap(R.drawable.garage_marker)))
            } else {
                focusedMarker?.setIcon(BitmapDescriptorFactory.fromBitmap(getIconAsBitmap(R.drawable.center_round_marker)))
            }
        }
    }

    /**
     * Entry i of center.hours fills the row for day i, from Monday at 0 to Sunday at 6. hours
     * therefore needs at least seven entries, or the loop throws IndexOutOfBoundsException.
     */
    private fun displayCenterHours(center: AdCenter) {
        val hoursTextViews = arrayOf(findViewById<TextView>(R.id.monday_hours_bs),
                findViewById(R.id.tuesday_hours_bs),
                findViewById(R.id.wednesday_hours_bs),
                findViewById(R.id.thursday_hours_bs),
                findViewById(R.id.friday_hours_bs),
                findViewById(R.id.saturday_hours_bs),
                findViewById(R.id.sunday_hours_bs))

        val labels = arrayListOf(findViewById<TextView>(R.id.monday_label_bs),
                findViewById<TextView>(R.id.tuesday_label_bs),
                findViewById<TextView>(R.id.wednesday_label_bs),
                findViewById<TextView>(R.id.thursday_label_bs),
                findViewById<TextView>(R.id.friday_label_bs),
                findViewById<TextView>(R.id.saturday_label_bs),
                findViewById<TextView>(R.id.sunday_label_bs))

        for (i in hoursTextViews.indices) {
            val textView = hoursTextViews[i]
            val label = labels[i]
            displayHourForDay(textView, label, center.hours[i])
        }
    }

    /**
     * Builds the text for one day. The morning range appears only when morning start and end are
     * both set. The afternoon part, and its arrow, appear only when morning start and afternoon
     * start are set. With no morning start the string stays empty, and the day and its label
     * become INVISIBLE, which keeps their space in the layout.
     */
    private fun displayHourForDay(textView: TextView, dayLabel: TextView, hour: Hour) {
        var hoursString = ""
        if (hour.morningStartHour != null) {
            if (hour.morningEndHour != null) {
                hoursString = String.format(resources.getString(R.string.ad_center_hours_morning), hour.morningStartHour, hour.morningEndHour)

            }
            if (hour.afternoonStartHour != null) {
                hoursString += "  ->  "
                if (hour.afternoonEndHour != null) {
                    hoursString += String.format(resources.getString(R.string.ad_center_hours_morning), hour.afternoonStartHour, hour.afternoonEndHour)
                }
            }
        }

        textView.text = hoursString
        if (hoursString == "") {
            textView.visibility = View.INVISIBLE
            dayLabel.visibility = View.INVISIBLE
        } else {
            textView.visibility = View.VISIBLE
            dayLabel.visibility = View.VISIBLE
        }
    }

    /**
     * True while the filter panel is open. It changes what the first menu item and the back key
     * do.
     */
    private var isSelectingFilter = false
    /**
     * Closes any open center, swaps the map for the list, and recolours the search bar and filter
     * button. When there are no centers it shows the placeholder instead of an empty list.
     */
    private fun displayList() {
        loseFocusOnCenter()
        hideSearchHereButton()
        findViewById<RecyclerView>(R.id.center_list_recycler).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.map_container).visibility = View.GONE
        mMenu.getItem(0).icon = ContextCompat.getDrawable(this, R.drawable.ic_map)
        findViewById<ConstraintLayout>(R.id.searchViewContainer).setBackgroundColor(ContextCompat.getColor(this, R.color.adBlue))
        findViewById<FloatingActionButton>(R.id.filter_button).setBackgroundColor(ContextCompat.getColor(this, R.color.adBlue))
        findViewById<FloatingActionButton>(R.id.filter_button).backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.adBlue))
        findViewById<FloatingActionButton>(R.id.filter_button).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_filter_list_white))
        findViewById<FloatingActionButton>(R.id.my_location_button).visibility = View.INVISIBLE
        if(centers.isEmpty()){
            displayPlaceHolder()
        }else{
            hidePlaceHolder()
        }
    }

    /**
     * The sheet is closed first so no center stays open under the panel. The search items are
     * hidden while the filters show.
     */
    private fun showFilters() {
        loseFocusOnCenter()
        isSelectingFilter = true
        findViewById<View>(R.id.filters).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.searchItems).visibility = View.INVISIBLE
        updateTitle("Filtres")
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setHomeButtonEnabled(false)
        // With the icon removed, the coloured title is shown instead.
        mMenu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        mMenu.getItem(0).setIcon(0)
    }

    @SuppressLint("RestrictedApi")
    private fun hideFilters() {
        // hideFilters only closes the panel. Its callers run getPlacesNewFilter first, so the
        // edited filter is used.
        isSelectingFilter = false
        findViewById<View>(R.id.filters).visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.searchItems).visibility = View.VISIBLE
        updateTitle(resources.getString(R.string.title_my_ad_center))
        mMenu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // Restores the icon for the mode still shown, since opening the panel removed it.
        if (isDisplayingMap) {
            mMenu.getItem(0).setIcon(R.drawable.ic_list)
        } else {
            mMenu.getItem(0).setIcon(R.drawable.ic_map)
        }
    }

    /**
     * While the panel is open, back applies the filter and closes the panel instead of leaving the
     * screen.
     */
    override fun onBackPressed() {
        if (isSelectingFilter) {
            myCenterViewModel.getPlacesNewFilter(currentFilter)
            hideFilters()
        } else {
            super.onBackPressed()
        }
    }

    private fun displayPlaceHolder(){
        // The recycler is hidden but keeps its place in the layout while the placeholder shows.
        if(findViewById<RecyclerView>(R.id.center_list_recycler) != null){
            findViewById<RecyclerView>(R.id.center_list_recycler).visibility = View.INVISIBLE
        }

        findViewById<ConstraintLayout>(R.id.place_holder).visibility = View.VISIBLE
    }

    private fun hidePlaceHolder(){
        if(findViewById<RecyclerView>(R.id.center_list_recycler) != null){
            findViewById<RecyclerView>(R.id.center_list_recycler).visibility = View.VISIBLE
        }
        findViewById<ConstraintLayout>(R.id.place_holder).visibility = View.GONE
    }

    @SuppressLint("RestrictedApi")
    private fun displayMap() {
        findViewById<RelativeLayout>(R.id.map_container).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.center_list_recycler).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.place_holder).visibility = View.GONE
        mMenu.getItem(0).icon = ContextCompat.getDrawable(this, R.drawable.ic_list)
        findViewById<ConstraintLayout>(R.id.searchViewContainer).setBackgroundColor(Color.TRANSPARENT)
        findViewById<FloatingActionButton>(R.id.filter_button).setBackgroundColor(Color.WHITE)
        findViewById<FloatingActionButton>(R.id.filter_button).backgroundTintList = ColorStateList.valueOf(Color.WHITE)
        findViewById<FloatingActionButton>(R.id.filter_button).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_filter_list))
        findViewById<FloatingActionButton>(R.id.my_location_button).visibility = View.VISIBLE
    }

    /**
     * Hidden whenever a search has just run or a center is focused. onCameraMove shows it again
     * when needed.
     */
    private fun hideSearchHereButton() {
        findViewById<Button>(R.id.search_here_button).visibility = View.GONE
    }

    private fun showSearchHereButton() {
        findViewById<Button>(R.id.search_here_button).visibility = View.VISIBLE
    }
}

/*
 * Drives the centers screen end to end against the stub API. It covers the permission and location
 * settings prompts, centers in the list and as map markers with their bottom sheet, the call and
 * itinerary actions, text search, filters, searching around the map, request failure and card
 * recycling. Most tests start from openInLyon, which grants the permission, waits for the map and
 * then feeds one GPS fix. They then act through clicks, menu items and map taps, and use
 * awaitUntil to wait for the list to hold the expected names.
 */
package dratabex.fr.ad

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Point
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.SearchView
import android.widget.TextView
import com.garbevio.dratabex.fr.layoutbeautifulsample.cards.listanimations.AdCenterCardListAdapter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import dratabex.fr.ad.domain.AdCenter
import dratabex.fr.ad.mycenter.view.MyCenterAdActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyCenterTest : AppTestSupport() {

    /**
     * Robolectric gives each test a fresh application, so grants and simulated locations do not
     * carry over.
     */
    private val application = RuntimeEnvironment.getApplication()
    /**
     * The names expected around the device's fix, in list order; the waits compare against this
     * list.
     */
    private val lyon = listOf("AD Lyon Centre", "Garage AD Villeurbanne", "Garage AD Vénissieux")
    private lateinit var activity: MyCenterAdActivity
    private lateinit var map: GoogleMap

    private fun setLocation(latitude: Double, longitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        location.time = System.currentTimeMillis()
        // A fix needs both times set to count as complete. The shadow manager then stores it as
        // the last known location and passes it to listeners.
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        shadowOf(application.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /**
     * Opens the screen with the location permission; once the map is shown, the device's first fix
     * comes, in Lyon, and the screen waits for its centers.
     */
    private fun openInLyon() {
        // Granted before the screen is built, so the screen neither asks for the permission nor
        // opens the prompt.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity = Robolectric.buildActivity(MyCenterAdActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        fragment.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap?) {
                map = googleMap!!
            }
        })
        // Waits for the map first, so the fix and its centers arrive with the map already there.
        // The opposite order is covered by centersThatComeBeforeTheMapShowAsMarkersOnceItIsReady.
        awaitUntil { ::map.isInitialized }
        setLocation(45.7640, 4.8357)
        awaitUntil { names() == lyon }
    }

    /**
     * These getters look the views up on every use, because activity can be reassigned within a
     * test.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.center_list_recycler)

    private fun centers() = (list.adapter as AdCenterCardListAdapter).list

    private fun names() = centers().map { it.name }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun switchDisplayMode() {
        shadowOf(activity).clickMenuItem(R.id.action_switch_display_mode)
        // The condition is always true, so this returns after one 50 ms round of the main looper,
        // which is enough for the switch to lay out.
        awaitUntil { true }
    }

    /** A tap on the map's view at a point of the screen. */
    private fun tapMap(point: Point) {
        val view = activity.supportFragmentManager.findFragmentById(R.id.map)!!.view!!
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up at the same point and time make a tap. Both events go to the map's
            // own view.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, point.x.toFloat(), point.y.toFloat(), 0))
        }
    }

    /**
     * The marker sits where the map's projection puts the center's latitude and longitude on
     * screen.
     */
    private fun tapMarkerOf(center: AdCenter) = tapMap(map.projection.toScreenLocation(LatLng(center.lat, center.lng)))

    private val sheet get() = BottomSheetBehavior.from(activity.findViewById<CoordinatorLayout>(R.id.layout_bottom_sheet))

    @Test
    fun asksForThePermissionThenForLocation() {
        val controller = Robolectric.buildActivity(MyCenterAdActivity::class.java).setup()
        // Without a grant, the screen's first resume asks for fine location. Robolectric shows the
        // request as a started activity with the request action.
        assertTrue(shadowOf(controller.get()).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        val prompt = shadowOf(controller.get()).nextStartedActivity
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.action)
        // A denial closes the prompt, which resumes the screen: the prompt isn't opened again.
        shadowOf(controller.get()).receiveResult(prompt, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED)))
        controller.pause().resume()
        assertNull(shadowOf(controller.get()).nextStartedActivity)

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With the permission granted but location off, the next resume must send the user to the
        // location settings.
        shadowOf(application.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        controller.pause().resume()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(controller.get()).nextStartedActivity.action)

        shadowOf(application.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        setLocation(45.7640, 4.8357)
        // With location on and a last known fix, the next resume searches around that fix.
        controller.pause().resume()
        activity = controller.get()
        awaitUntil { names().take(3) == lyon }
    }

    @Test
    fun centersNearTheDeviceShowInTheListWithTheirHoursAndAsMarkersWithTheirSheet() {
        openInLyon()

        switchDisplayMode()
        // List mode shows the list and removes the map container from layout.
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.map_container).visibility)
        // Row 0 is the first center. Its hours show two ranges joined by an arrow, a single range
        // on Saturday, and Sunday hidden, label included, for a day it is closed.
        val row = list.getChildAt(0)
        fun rowText(id: Int) = row.findViewById<TextView>(id)
        assertEquals("AD Lyon Centre", rowText(R.id.center_name).text)
        assertEquals("12 rue de la République 69002 Lyon", rowText(R.id.center_address).text)
        assertEquals("08:00 - 12:00  ->  14:00 - 18:00", rowText(R.id.monday_hours).text)
        assertEquals("09:00 - 12:00", rowText(R.id.saturday_hours).text)
        assertEquals(View.INVISIBLE, rowText(R.id.sunday_hours).visibility)
        assertEquals(View.INVISIBLE, rowText(R.id.sunday_label).visibility)

        switchDisplayMode()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.map_container).visibility)
        // Each marker tap must expand the sheet with that center's name and address. The wait also
        // lets the previous sheet settle.
        for (center in centers()) {
            tapMarkerOf(center)
            awaitUntil { sheet.state == BottomSheetBehavior.STATE_EXPANDED }
            assertEquals(center.name, text(R.id.center_name_bs))
            assertEquals(center.address, text(R.id.center_address_bs))
        }
        // These read the sheet of the last center tapped: one range on Tuesday and no Saturday
        // hours.
        assertEquals("08:00 - 18:00", text(R.id.tuesday_hours_bs))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.saturday_hours_bs).visibility)

        // A tap on the map away from any marker collapses the sheet.
        tapMap(Point(5, 400))
        awaitUntil { sheet.state == BottomSheetBehavior.STATE_COLLAPSED }
    }

    @Test
    fun centersThatComeBeforeTheMapShowAsMarkersOnceItIsReady() {
        // The permission and the fix come before the screen is built, so its first resume finds a
        // last known location.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        setLocation(45.7640, 4.8357)
        // Stops short of visible(). The centers are awaited before the map is asked for, so they
        // arrive first.
        val controller = Robolectric.buildActivity(MyCenterAdActivity::class.java).create().start().postCreate(null).resume()
        activity = controller.get()
        awaitUntil { names().take(3) == lyon }
        controller.visible()
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap?) {
                map = googleMap!!
            }
        })
        awaitUntil { ::map.isInitialized }
        // This marker exists only if the screen added the centers it already had once the map
        // became ready.
        tapMarkerOf(centers()[0])
        awaitUntil { sheet.state == BottomSheetBehavior.STATE_EXPANDED }
        assertEquals(centers()[0].name, text(R.id.center_name_bs))
    }

    @Test
    fun callAsksForThePermissionThenDialsAndItineraryOpensMaps() {
        openInLyon()
        val maps = "com.google.android.apps.maps"
        // Makes the maps package look installed, with a launcher activity the itinerary can
        // target.
        shadowOf(application.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(maps),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = maps; name = "$maps.Main" } })
        tapMarkerOf(centers()[0])

        click(R.id.call_icon_bs)
        // The first tap on call only asks for CALL_PHONE and opens the prompt; nothing is dialled.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CALL_PHONE))
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(application).grantPermissions(Manifest.permission.CALL_PHONE)
        click(R.id.call_icon_bs)
        // Once granted, the same tap starts a dial intent with the first center's number as a tel:
        // URI.
        assertEquals("tel:0478000001", shadowOf(activity).nextStartedActivity.data.toString())

        click(R.id.itinerary_icon_bs)
        val itinerary = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, itinerary.action)
        // The itinerary is sent to the maps package by name, with a navigation URI built from the
        // center's address.
        assertEquals(maps, itinerary.component!!.packageName)
        assertEquals("google.navigation:q=12 rue de la République 69002 Lyon", itinerary.data.toString())

        switchDisplayMode()
        // Scrolls until the second card is bound, then checks that its icons act for the second
        // center, not for the one in the sheet.
        list.scrollToPosition(1)
        awaitUntil { list.findViewHolderForAdapterPosition(1) != null }
        val card = list.findViewHolderForAdapterPosition(1)!!.itemView
        card.findViewById<View>(R.id.call_icon).performClick()
        assertEquals("tel:0478000002", shadowOf(activity).nextStartedActivity.data.toString())
        card.findViewById<View>(R.id.itinerary_icon).performClick()
        assertEquals("google.navigation:q=5 cours Émile Zola 69100 Villeurbanne", shadowOf(activity).nextStartedActivity.data.toString())
    }

    @Test
    fun textSearchKeepsTheMatchingCentersAndClosingItSearchesAroundTheUserAgain() {
        openInLyon()
        val searchView = activity.findViewById<SearchView>(R.id.searchView)

        // Submitting the query searches around the device's place again with the text, and only
        // the matching center comes back.
        searchView.setQuery("vénissieux", true)
        awaitUntil { names() == listOf("Garage AD Vénissieux") }

        // Clearing the query without submitting, then closing the search view, must search around
        // the user again with no text.
        searchView.setQuery("", false)
        searchView.isIconified = true
        awaitUntil { names() == lyon }
    }

    @Test
    fun filtersKeepAKindAndAServiceAndApplyByTheMenuOrBack() {
        openInLyon()
        // Opening the filters shows their panel and renames the action bar.
        click(R.id.filter_button)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.filters).visibility)
        assertEquals("Filtres", activity.supportActionBar!!.title.toString())

        click(R.id.center_filter)
        click(R.id.garageButton)
        // A selected filter has a background and an unselected one has none, as these asserts read
        // them.
        assertNull(activity.findViewById<View>(R.id.center_filter).background)
        assertNotNull(activity.findViewById<View>(R.id.garage_filter).background)
        // The switch-mode menu item applies the filters and hides the panel. With centers off,
        // only the two garages remain.
        shadowOf(activity).clickMenuItem(R.id.action_switch_display_mode)
        awaitUntil { names() == listOf("Garage AD Villeurbanne", "Garage AD Vénissieux") }
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.filters).visibility)

        click(R.id.filter_button)
        click(R.id.sparePartsButton)
        click(R.id.whashing_filter)
        click(R.id.chrono_filter)
        assertNull(activity.findViewById<View>(R.id.spare_parts_filter).background)
        assertNotNull(activity.findViewById<View>(R.id.chrono_filter).background)
        // Back also applies the chosen filters. This combination matches no center, and the usual
        // title returns.
        activity.onBackPressed()
        awaitUntil { names().isEmpty() }
        assertEquals(activity.getString(R.string.title_my_ad_center), activity.supportActionBar!!.title.toString())

        switchDisplayMode()
        // In list mode, an empty result shows the placeholder instead of the list.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.place_holder).visibility)
        assertEquals(View.INVISIBLE, list.visibility)
    }

    @Test
    fun searchHereSearchesAroundTheMapAndMyLocationAroundTheUser() {
        openInLyon()
        val searchHere = activity.findViewById<Button>(R.id.search_here_button)
        assertEquals(View.GONE, searchHere.visibility)

        // Moving the camera far from the device shows the button. Its tap searches around the
        // map's new center and returns the two centers there.
        map.animateCamera(CameraUpdateFactory.newLatLng(LatLng(44.8378, -0.5792)))
        assertEquals(View.VISIBLE, searchHere.visibility)
        searchHere.performClick()
        awaitUntil { names() == listOf("AD Bordeaux Lac", "Garage AD Mérignac") }

        // My location searches around the device again, which brings back the three names.
        click(R.id.my_location_button)
        awaitUntil { names() == lyon }
    }

    @Test
    fun aFailedRequestShowsTheErrorSnackbar() {
        openInLyon()
        // With the stub stopped, the next request is refused on loopback. That is not an
        // UnknownHostException, so the generic message appears in the snackbar.
        server.stop()
        click(R.id.my_location_button)
        // The snackbar's text view exists only once the snackbar is shown.
        awaitUntil { activity.findViewById<TextView>(android.support.design.R.id.snackbar_text) != null }
        assertEquals("Impossible de charger les centres, une erreur est survenue", text(android.support.design.R.id.snackbar_text))
    }

    @Test
    fun aRecycledCardShowsADayAgainForACenterOpenThatDay() {
        openInLyon()
        // The asserts below bear the names out. Bound to the second center, the Monday hours hide;
        // rebinding the same holder to the first center must show the hours and their label again.
        val closedMonday = centers()[1]
        val openMonday = centers()[0]
        val adapter = AdCenterCardListAdapter(listOf(closedMonday, openMonday))
        // Binding one holder twice is how a card gets reused when scrolling.
        val holder = adapter.onCreateViewHolder(list, 0)
        adapter.onBindViewHolder(holder, 0)
        assertEquals(View.INVISIBLE, holder.itemView.findViewById<View>(R.id.monday_hours).visibility)
        adapter.onBindViewHolder(holder, 1)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.monday_hours).visibility)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.monday_label).visibility)
    }
}

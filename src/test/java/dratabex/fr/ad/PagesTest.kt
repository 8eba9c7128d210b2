/*
 * Checks the two screens that show bundled HTML pages in a WebView: the network screen with its
 * three toggle tabs, and the quality page. shownPage runs the main looper so that pending work is
 * done, reads the last URL given to the WebView and opens that asset, so the test fails if the
 * file is missing.
 */
package dratabex.fr.ad

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import android.widget.ToggleButton
import dratabex.fr.ad.adnetwork.view.AdNetworkActivity
import dratabex.fr.ad.adnetwork.view.OurExpertiseFragment
import dratabex.fr.ad.adnetwork.view.OurJobFragment
import dratabex.fr.ad.adnetwork.view.WhoWeAreFragment
import dratabex.fr.ad.qualityengagement.QualityEngagementActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PagesTest {

    /** The page the screen's WebView loads, after checking that assets hold it. */
    private fun shownPage(activity: Activity): String {
        // Queued main-thread work runs first, so that any posted fragment transaction or page load
        // has happened before the URL is read.
        shadowOf(Looper.getMainLooper()).idle()
        val url = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        val page = url.removePrefix("file:///android_asset/")
        // open throws when the asset does not exist, which is the check; the stream is closed at
        // once because only its presence matters.
        activity.assets.open(page).close()
        return page
    }

    @Test
    fun networkTogglesEachShowTheirPageAndUpCloses() {
        val activity = Robolectric.buildActivity(AdNetworkActivity::class.java).setup().get()
        assertEquals("Qui sommes nous.html", shownPage(activity))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frame_layout) is WhoWeAreFragment)

        val toggles = listOf(R.id.btn_who_we_are, R.id.btn_our_expertise, R.id.btn_our_jobs).map { activity.findViewById<ToggleButton>(it) }
        // The order 1, 2, 0 leaves the first tab before coming back to it, so a return to
        // WhoWeAreFragment is also covered; mapOf keeps insertion order.
        val tabs = mapOf(1 to OurExpertiseFragment::class.java, 2 to OurJobFragment::class.java, 0 to WhoWeAreFragment::class.java)
        val pages = mutableSetOf<String>()
        for ((index, fragment) in tabs) {
            toggles[index].performClick()
            pages.add(shownPage(activity))
            assertEquals(fragment, activity.supportFragmentManager.findFragmentById(R.id.frame_layout)!!.javaClass)
            toggles.forEachIndexed { i, toggle ->
                assertEquals(i != index, toggle.isEnabled)
                assertEquals(i == index, toggle.isSelected)
            }
        }
        // Three distinct pages show that each tab loads its own file and does not reuse another's.
        assertEquals(3, pages.size)

        // A click on the Up item must finish the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun qualityEngagementShowsItsPageAndUpCloses() {
        val activity = Robolectric.buildActivity(QualityEngagementActivity::class.java).setup().get()
        assertEquals("Engagement qualite.html", shownPage(activity))

        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }
}

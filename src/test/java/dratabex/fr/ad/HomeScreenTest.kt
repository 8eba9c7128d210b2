/*
 * Checks the home screen: its coloured title, subtitle and version, the cards that open each
 * screen, the rating dialog on the seventh launch, the email menu item, and the YouTube card's
 * choice between the app and the browser. Each test builds the home activity in Robolectric and
 * reads the intents it starts from the shadow's queue.
 */
package dratabex.fr.ad

import android.content.Intent
import android.support.v7.widget.CardView
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import dratabex.fr.ad.adnetwork.view.AdNetworkActivity
import dratabex.fr.ad.mycenter.view.MyCenterAdActivity
import dratabex.fr.ad.news.NewsActivity
import dratabex.fr.ad.promo.PromoActivity
import dratabex.fr.ad.qualityengagement.QualityEngagementActivity
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.codemybrainsout.ratingdialog.RatingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @Test
    fun homeScreenShowsTitleVersionAndCardsThatOpenEachScreen() {
        val activity = Robolectric.buildActivity(ADMainActivity::class.java).setup().get()

        val title = activity.supportActionBar!!.title as SpannableString
        assertEquals(activity.getString(R.string.title_main_activity), title.toString())
        // Exactly one ForegroundColorSpan must cover the title.
        assertEquals(1, title.getSpans(0, title.length, ForegroundColorSpan::class.java).size)
        assertEquals(activity.getString(R.string.app_subtitle), activity.findViewById<TextView>(R.id.subtitle).text)
        assertTrue(activity.findViewById<TextView>(R.id.version).text.contains("1.0"))

        val cards = mapOf(
            R.id.ad_network_card to AdNetworkActivity::class.java,
            R.id.my_ad_center_card to MyCenterAdActivity::class.java,
            R.id.qualicert_card to QualityEngagementActivity::class.java,
            R.id.news_card to NewsActivity::class.java,
            R.id.promo_card to PromoActivity::class.java)
        for ((card, screen) in cards) {
            activity.findViewById<CardView>(card).performClick()
            // Each click queues one started intent, and nextStartedActivity takes it off, so every
            // card is checked against its own screen.
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun ratingDialogShowsOnTheSeventhLaunchOnly() {
        // Launches within one test share the app's state, so the count grows. None of the first
        // six may leave a dialog showing.
        repeat(6) {
            Robolectric.buildActivity(ADMainActivity::class.java).setup()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog == null || !dialog.isShowing)
        }
        Robolectric.buildActivity(ADMainActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog()
        // The seventh launch must show the RatingDialog itself.
        assertTrue(dialog is RatingDialog && dialog.isShowing)
    }

    @Test
    fun emailItemOpensAChooserOfSendToTheContactAddress() {
        val activity = Robolectric.buildActivity(ADMainActivity::class.java).setup().get()

        shadowOf(activity).clickMenuItem(R.id.action_email)

        // The menu item starts a chooser; the send intent it wraps is read from EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, email.action)
        assertEquals(activity.getString(R.string.email_dest), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
    }

    @Test
    fun youtubeCardOpensTheAppElseTheBrowser() {
        val application = RuntimeEnvironment.getApplication()
        // With checks on, starting an intent that no activity resolves throws. Each click below
        // therefore depends on what install has registered.
        shadowOf(application).checkActivities(true)
        val activity = Robolectric.buildActivity(ADMainActivity::class.java).setup().get()
        val card = activity.findViewById<CardView>(R.id.youtube_card)
        // Registers an activity in package app for VIEW intents on exactly this URI.
        fun install(uri: String, app: String) = shadowOf(application.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app; name = "$app.Main" } })

        install("http://www.youtube.com/channel/UCZfSYnqAmQBs5cDDaa9tUiQ", "browser")
        card.performClick()
        // With only the web handler installed, the card falls back to the http URI.
        assertEquals("http", shadowOf(activity).nextStartedActivity.data!!.scheme)

        install("vnd.youtube://user/channel/UCZfSYnqAmQBs5cDDaa9tUiQ", "youtube")
        card.performClick()
        // Once the app's scheme resolves, the card prefers it over the web page.
        assertEquals("vnd.youtube", shadowOf(activity).nextStartedActivity.data!!.scheme)
    }
}

/*
 * Drives the news list, news detail and promotion screens under Robolectric and checks what they
 * show against the API answers and the app's error toasts. rows waits, through awaitUntil, until a
 * RecyclerView holds the expected number of children and every row's image is a Picasso drawable,
 * then gives the view holders that texts reads. The news test also records the OkHttp logger's
 * messages to check the Authorization header, then follows a row click into the detail screen and
 * its share menu. The error tests stop server or change AdService.baseUrl first, so each activity
 * must be built only after that change.
 */
package dratabex.fr.ad

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView
import dratabex.fr.ad.api.AdService
import dratabex.fr.ad.news.NewsActivity
import dratabex.fr.ad.news.NewsDetailActivity
import dratabex.fr.ad.promo.PromoActivity
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.TimeZone
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

@RunWith(RobolectricTestRunner::class)
class NewsAndPromoTest : AppTestSupport() {

    /** Waits for the list to show [count] rows with their images from the API, and gives the rows. */
    private fun rows(activity: Activity, list: Int, text: Int, image: Int, count: Int): List<RecyclerView.ViewHolder> {
        val recycler = activity.findViewById<RecyclerView>(list)
        // The wait also covers the images, so a row whose image is still loading, or has fallen
        // back to the error image, keeps the wait going.
        awaitUntil {
            recycler.childCount == count &&
                    (0 until count).all { isLoaded(recycler.getChildAt(it).findViewById(image)) }
        }
        // getChildAt only reaches children that are laid out, so count must be small enough for
        // every row to fit on screen.
        return (0 until count).map { recycler.getChildViewHolder(recycler.getChildAt(it)) }
    }

    /** Picasso shows a downloaded image as its own drawable, and the error image (sad_cloud) as it is. */
    private fun isLoaded(image: ImageView) = image.drawable?.javaClass?.simpleName == "PicassoDrawable"

    /**
     * Gives the text of the view id from each row, in row order; every row must hold that id, or
     * the call on text fails.
     */
    private fun texts(rows: List<RecyclerView.ViewHolder>, id: Int) = rows.map { it.itemView.findViewById<TextView>(id).text.toString() }

    @Test
    fun newsListShowsTheApiNewsAndATapOpensTheDetailWithItsDateAndShare() {
        // The handler is attached before the activity is built, so the log lines of the first
        // request are caught.
        val logged = ArrayList<String>()
        val okHttpLog = Logger.getLogger(OkHttpClient::class.java.name)
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged.add(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        okHttpLog.addHandler(handler)
        val list = Robolectric.buildActivity(NewsActivity::class.java).setup().get()
        val rows = rows(list, R.id.news_list, R.id.news_title, R.id.news_image, 3)
        assertEquals("Ouverture d'un nouveau centre à Lyon", texts(rows, R.id.news_title)[0])
        // Together these two checks require an Authorization header of a scheme other than Basic;
        // they fail if no header is logged at all.
        assertTrue(logged.any { it.startsWith("Authorization: ") })
        assertFalse(logged.any { it.startsWith("Authorization: Basic") })
        // Logger.getLogger returns one shared instance per name, so the handler would otherwise go
        // on collecting in later tests.
        okHttpLog.removeHandler(handler)

        rows[0].itemView.performClick()
        // nextStartedActivity gives the Intent that the click started without running it, and the
        // detail screen is then built from that same Intent.
        val opened = shadowOf(list).nextStartedActivity
        assertEquals(NewsDetailActivity::class.java.name, opened.component!!.className)

        // The date text depends on the default time zone, so the zone is fixed before the detail
        // activity formats it; the expected 15:30 assumes Paris time.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"))
        val detail = Robolectric.buildActivity(NewsDetailActivity::class.java, opened).setup().get()
        assertEquals("Ouverture d'un nouveau centre à Lyon", detail.findViewById<TextView>(R.id.news_title).text)
        assertEquals("01/03/2026 à 15:30", detail.findViewById<TextView>(R.id.news_date).text)
        // Robolectric's WebView shadow records the HTML passed to loadDataWithBaseURL instead of
        // rendering it.
        val content = shadowOf(detail.findViewById<android.webkit.WebView>(R.id.news_content)).lastLoadDataWithBaseURL
        assertEquals("<p>Un <b>nouveau centre AD</b> ouvre ses portes à Lyon.</p>", content.data)
        awaitUntil { isLoaded(detail.findViewById(R.id.news_image)) }

        shadowOf(detail).clickMenuItem(R.id.menu_item_share)
        // The share item starts a chooser, and its EXTRA_INTENT carries the ACTION_SEND intent
        // that is checked below.
        val share = shadowOf(detail).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Ouverture d'un nouveau centre à Lyon", share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(content.data, share.getStringExtra(Intent.EXTRA_TEXT))
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun newsErrorsShowTheViewModelMessage() {
        // A stopped server must give the generic error toast, while the .invalid host below, which
        // can never resolve, must give the connection message.
        server.stop()
        Robolectric.buildActivity(NewsActivity::class.java).setup()
        awaitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Impossible de charger les actualités, une erreur est survenue", ShadowToast.getTextOfLatestToast())

        AdService.baseUrl = "http://unknown.invalid/"
        Robolectric.buildActivity(NewsActivity::class.java).setup()
        // The wait is for a second toast, since getTextOfLatestToast is already non-null from the
        // first activity.
        awaitUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals("Impossible de charger les actualités, vérifiez votre connexion internet", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun promotionsShowTheApiPromotionsOrTheError() {
        val activity = Robolectric.buildActivity(PromoActivity::class.java).setup().get()
        val rows = rows(activity, R.id.promo_list, R.id.promo_name, R.id.promo_image, 2)
        assertEquals(listOf("-20 % sur les pneus", "Vidange à prix doux"), texts(rows, R.id.promo_name))

        // Stopping the server only affects lists built afterwards, so the second PromoActivity's
        // load is the one that fails.
        server.stop()
        Robolectric.buildActivity(PromoActivity::class.java).setup()
        awaitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Impossible de charger les promotions, une erreur est survenue", ShadowToast.getTextOfLatestToast())
    }
}

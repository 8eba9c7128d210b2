/*
 * Home screen of the app: a colored title, a subtitle with the version, and cards that each open
 * another screen or an outside app. onCreate sets the layout and offers the rating dialog.
 * onResume recolors the title and rebinds the cards every time the screen comes back. The options
 * menu adds one action that hands an email draft to an app the user picks.
 */
package dratabex.fr.ad

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import com.codemybrainsout.ratingdialog.RatingDialog
import dratabex.fr.ad.adnetwork.view.AdNetworkActivity
import dratabex.fr.ad.mycenter.view.MyCenterAdActivity
import dratabex.fr.ad.news.NewsActivity
import dratabex.fr.ad.promo.PromoActivity
import dratabex.fr.ad.qualityengagement.QualityEngagementActivity

class ADMainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad_main)
        // Called here and not in onResume, so coming back from a card's screen does not show the
        // dialog again.
        showRatingDialog()
    }

    override fun onResume() {
        super.onResume()
        updateTitle()
        // Re-running initView on each resume is harmless because setOnClickListener replaces the
        // earlier listener rather than adding a second one.
        initView()
    }

    private fun updateTitle() {
        // The title is set from resources first because the SpannableString below is built from
        // the activity's title.
        title = resources.getString(R.string.title_main_activity)
        val s = SpannableString(title)
        // One span from 0 to length paints every character of the title in the accent color.
        s.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)),
            0, s.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        supportActionBar?.title = s
    }

    private fun initView() {
        findViewById<TextView>(R.id.subtitle).text = resources.getString(R.string.app_subtitle)
        // The version resource is a format pattern, and "1.0" fills its placeholder.
        findViewById<TextView>(R.id.version).text =
            String.format(resources.getString(R.string.version), "1.0")

        findViewById<CardView>(R.id.ad_network_card).apply {
            setOnClickListener {
                startActivity(Intent(this@ADMainActivity, AdNetworkActivity::class.java))
            }
        }

        findViewById<CardView>(R.id.my_ad_center_card).apply {
            setOnClickListener {
                startActivity(Intent(this@ADMainActivity, MyCenterAdActivity::class.java))
            }
        }

        findViewById<CardView>(R.id.youtube_card).apply {
            setOnClickListener {
                watchYoutubeVideo(this@ADMainActivity, "UCZfSYnqAmQBs5cDDaa9tUiQ")
            }
        }

        findViewById<CardView>(R.id.qualicert_card).apply {
            setOnClickListener {
                startActivity(Intent(this@ADMainActivity, QualityEngagementActivity::class.java))
            }
        }

        findViewById<CardView>(R.id.news_card).apply {
            setOnClickListener {
                startActivity(Intent(this@ADMainActivity, NewsActivity::class.java))
            }
        }

        findViewById<CardView>(R.id.promo_card).apply {
            setOnClickListener {
                startActivity(Intent(this@ADMainActivity, PromoActivity::class.java))
            }
        }
    }

    // Opens the channel in the YouTube app, falling back to the browser
    private fun watchYoutubeVideo(context: Context, id: String) {
        val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://user/channel/$id"))
        val webIntent = Intent(
            Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/channel/$id")
        )
        // ActivityNotFoundException is thrown when no installed app handles the vnd.youtube
        // scheme, and only then is the web link opened instead.
        try {
            context.startActivity(appIntent)
        } catch (ex: ActivityNotFoundException) {
            context.startActivity(webIntent)
        }
    }

    private fun openEmail() {
        // ACTION_SEND with text/plain targets apps that can send text; EXTRA_EMAIL must be a
        // String array, here holding one address from resources.
        val email = Intent(Intent.ACTION_SEND)
        email.type = "text/plain"
        val dest = arrayOf(resources.getString(R.string.email_dest))
        email.putExtra(Intent.EXTRA_EMAIL, dest)
        // The chooser makes the user pick the app each time instead of falling back to a saved
        // default.
        startActivity(Intent.createChooser(email, resources.getString(R.string.email_chooser)))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_activity_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.action_email -> {
                openEmail()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showRatingDialog() {
        // The builder is configured through apply, then built and shown at once; the French
        // strings fill the question, the feedback form and its buttons, and the session and
        // threshold values are passed to the library as they are.
        RatingDialog.Builder(this).apply {
            session(7)
            threshold(3f)
            title("Comment évaluez vous votre expérience parmi nous?")
            formTitle("Votre avis nous intéresse")
            formSubmitText("Soumettre")
            formCancelText("Annuler")
            positiveButtonText("Peut être plus tard")
            negativeButtonText("Jamais")
            formHint("Que pourrions-nous améliorer?")
        }
            .build()
            .show()
    }
}

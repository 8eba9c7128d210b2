/*
 * Shows one news item sent by the calling screen and lets the user share it. onCreate styles the
 * action bar and makes the web view transparent. Only if the News extra is present does it fill in
 * the title, image, HTML body and local date. The share menu item uses that same news and the
 * image already loaded into news_image: it writes the image to a PNG and passes its URI to a
 * chooser. The home item closes the screen with the reverse shared-element transition.
 */
package dratabex.fr.ad.news

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import android.widget.ImageView

import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_news_details.*

import dratabex.fr.ad.R
import dratabex.fr.ad.api.model.News

class NewsDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Key under which the list item puts the Parcelable News; onCreate reads the same key.
         */
        const val EXTRA_NEWS = "extra.news"
    }

    /**
     * Set in onCreate only when the extra is present; initNewsView and shareNews both read it.
     */
    private lateinit var news: News

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_details)

        // Runs before the extra is checked, so the action bar is styled even without a news item.
        updateTitle()

        // Désactivation de la couleur de fond de la webview
        news_content.setBackgroundColor(Color.TRANSPARENT)
        news_content.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null)

        // Verification de la présence du News passé par l'Activity appelante
        if (intent.hasExtra(EXTRA_NEWS)) {

            news = intent.getParcelableExtra(EXTRA_NEWS)

            initNewsView()
        }
    }

    /**
     * Construction de la vue et rattachement de ses données
     */
    private fun initNewsView() {
        news_title.text = news.title

        // Picasso loads news.url asynchronously and falls back to sad_cloud on failure;
        // getLocalBitmapUri later shares whatever drawable ends up in this view.
        Picasso.get()
                .load(news.url)
                .error(R.drawable.sad_cloud)
                .into(news_image)

        val settings = news_content.settings
        // JavaScript and file access are turned off before the HTML is loaded, so the body is
        // shown as static markup.
        settings.javaScriptEnabled = false
        settings.allowFileAccess = false

        // Both the base URL and the history URL are empty strings; the content is read as UTF-8
        // HTML.
        news_content.loadDataWithBaseURL("", news.content, "text/html", "UTF-8", "")

        news_date.text = formatDate(news.created_at)
    }

    /**
     * Utilitaire pour correctement afficher la date selon la timezone du device
     */
    private fun formatDate(date: String): String {
        // Lecture de la date au format UTC (pour Z à la fin)
        val sdfSource = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        // The trailing Z is only a literal in the pattern, so UTC must be set here or the time
        // would be read in the device zone.
        sdfSource.timeZone = TimeZone.getTimeZone("UTC")
        // The input must match the pattern exactly, milliseconds included, or parse throws
        // ParseException.
        val postedAt = sdfSource.parse(date)

        // Formattage de la date selon la timezone
        val postedAtFormat = SimpleDateFormat("dd/MM/yyyy")
        // Both output formats use the device zone, so 14:30:00.000Z on a device at UTC+2 shows
        // 16:30, and near midnight the day can change too.
        postedAtFormat.timeZone = TimeZone.getDefault()
        val postedAtHourFormat = SimpleDateFormat("HH:mm")
        postedAtHourFormat.timeZone = TimeZone.getDefault()

        // Construction du texte de la date
        return "${postedAtFormat.format(postedAt)} à ${postedAtHourFormat.format(postedAt)}"
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.new_detail_activity_menu, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_item_share -> {
                shareNews()
                true
            }
            android.R.id.home -> {
                // Reverses the "news" image transition started by the list item.
                supportFinishAfterTransition()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Construction et lancement du panel de partage
     */
    private fun shareNews() {
        val title = news.title
        // Null when the view holds no bitmap; the null still goes into EXTRA_STREAM.
        val bmpUri = getLocalBitmapUri(news_image)

        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title)
        shareIntent.putExtra(Intent.EXTRA_TEXT, news.content)
        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri)
        shareIntent.type = "image/*"

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(shareIntent, "Partager cette news..."))
    }

    /**
     * Permet d'obtenir un fichier sur le device à partir de l'image
     * Nécessaire au fonctionnnement du partage
     */
    private fun getLocalBitmapUri(imageView: ImageView): Uri? {

        var bmpUri: Uri? = null
        // Only a BitmapDrawable can be written out; any other drawable leaves the result null.
        if (imageView.drawable is BitmapDrawable) {

            val bmp = (imageView.drawable as BitmapDrawable).bitmap

            try {
                // The millisecond timestamp gives each share its own file in the app's external
                // pictures folder.
                val file = File(
                        getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        "share_image_" + System.currentTimeMillis() + ".png")

                val out = FileOutputStream(file)
                // PNG is lossless, so the compressor ignores the quality value 90.
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out)
                out.close()

                bmpUri = Uri.fromFile(file)
            } catch (e: IOException) {
                // On a write failure the error is only logged and null is returned.
                e.printStackTrace()
            }

        }

        return bmpUri
    }

    /**
     * Ajout des effets de couleur et activation du bouton "back"
     */
    private fun updateTitle() {
        // title is the activity's own title, not the news title; the span colours all of it with
        // colorAccent.
        val spannableTitle = SpannableString(title)
        spannableTitle.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)), 0, spannableTitle.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

        // Safe calls turn these steps into no-ops when there is no action bar.
        supportActionBar?.title = spannableTitle
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
    }
}

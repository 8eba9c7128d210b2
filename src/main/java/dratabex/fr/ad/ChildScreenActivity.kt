package dratabex.fr.ad

import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.MenuItem

/**
 * A screen reached from the home screen: its title in the accent colour, and the up arrow that
 * closes it, as the other screens have them.
 */
abstract class ChildScreenActivity : AppCompatActivity() {

    override fun onResume() {
        super.onResume()
        val s = SpannableString(title)
        s.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)),
            0, s.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        supportActionBar?.title = s
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}

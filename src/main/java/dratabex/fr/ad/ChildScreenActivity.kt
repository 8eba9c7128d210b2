/*
 * Gives every screen below the home screen the same action bar and list handling. On each resume
 * the title is recoloured and the up arrow set, and a tap on the arrow finishes the activity.
 * Subclasses call showList from onCreate with their ViewModel's LiveData. Each new list gets a
 * fresh RowAdapter, and each non-null error becomes a long toast.
 */
package dratabex.fr.ad

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import dratabex.fr.ad.api.model.ApiError

/**
 * A screen reached from the home screen: its title in the accent colour, and the up arrow that
 * closes it, as the other screens have them.
 */
abstract class ChildScreenActivity : AppCompatActivity() {

    /**
     * This runs on every resume rather than once, so a title set in a subclass's onCreate is
     * already in place when it is coloured. Without an action bar, nothing changes.
     */
    override fun onResume() {
        super.onResume()
        val s = SpannableString(title)
        // The span runs from 0 to the full length, so a title of 9 characters is coloured over
        // 0..9, which is all of it.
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
                // Finishing returns to whatever screen lies below in the back stack, instead of
                // building a parent screen anew.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shows each loaded item in the list [listId], a [row] bound by its holder, and each error's
     * message to the user.
     */
    protected fun <T, H : RecyclerView.ViewHolder> showList(listId: Int, items: LiveData<List<T>>, errors: LiveData<ApiError>,
                                                         row: Int, holder: (View) -> H, bind: (H, T) -> Unit) {
        val list = findViewById<RecyclerView>(listId)
        list.layoutManager = LinearLayoutManager(this)
        // A null list shows as empty. Each emission replaces the adapter, so the rows always match
        // the latest list.
        items.observe(this, Observer { loaded -> list.adapter = RowAdapter(loaded ?: emptyList(), row, holder, bind) })
        errors.observe(this, Observer { error ->
            error?.let { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() }
        })
    }

    /**
     * Holds one list for its whole life: new data arrives as a new adapter, not as an update to
     * this one.
     */
    private class RowAdapter<T, H : RecyclerView.ViewHolder>(private val items: List<T>, private val row: Int,
                                                              private val holder: (View) -> H,
                                                              private val bind: (H, T) -> Unit) : RecyclerView.Adapter<H>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): H {
            // The row is inflated with attachToRoot false because the RecyclerView attaches it
            // itself. The caller's factory then wraps the view.
            return holder(LayoutInflater.from(parent.context).inflate(row, parent, false))
        }

        override fun onBindViewHolder(holder: H, position: Int) {
            bind(holder, items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }
}

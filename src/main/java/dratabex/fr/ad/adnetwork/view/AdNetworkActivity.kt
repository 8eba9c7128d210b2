/*
 * Screen with three toggle tabs that swap fragments into one frame, starting on the who-we-are
 * tab. Each resume puts that tab back, shows a new WhoWeAreFragment and then binds the listeners.
 * A tab's own listener marks it checked in the RadioGroup and replaces the fragment. The group
 * listener turns that choice into looks, leaving only the other tabs clickable. The action bar
 * gets a colored title and a back arrow that closes the screen.
 */
package dratabex.fr.ad.adnetwork.view

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.widget.RadioGroup
import android.widget.ToggleButton
import dratabex.fr.ad.R

class AdNetworkActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad_network)
    }

    override fun onResume() {
        super.onResume()
        updateTitle()
        initView()
    }

    private fun initView() {
        // Captured and reassigned by the tab listeners below; each tap makes a fresh fragment
        // rather than reusing one.
        var selectedFragment: Fragment = WhoWeAreFragment.newInstance()
        navigateToFragment(selectedFragment)

        findViewById<ToggleButton>(R.id.btn_who_we_are).apply {
            // This matches the state the group listener gives a checked button: selected, and
            // disabled so it can't be unchecked. Checking it in the group lets the listener of an
            // earlier resume free the tab that was checked before.
            (parent as RadioGroup).check(id)
            isChecked = true
            isSelected = true
            isEnabled = false
        }

        // Runs on any checked-state change and ignores isChecked; checking the id in the group is
        // what triggers the look update below.
        findViewById<ToggleButton>(R.id.btn_who_we_are).setOnCheckedChangeListener { toggleButton, isChecked ->
            (toggleButton.parent as RadioGroup).check(toggleButton.id)
            selectedFragment = WhoWeAreFragment.newInstance()
            navigateToFragment(selectedFragment)
        }

        findViewById<ToggleButton>(R.id.btn_our_expertise).setOnCheckedChangeListener { toggleButton, isChecked ->
            (toggleButton.parent as RadioGroup).check(toggleButton.id)
            selectedFragment = OurExpertiseFragment.newInstance()
            navigateToFragment(selectedFragment)
        }

        findViewById<ToggleButton>(R.id.btn_our_jobs).setOnCheckedChangeListener { toggleButton, isChecked ->
            (toggleButton.parent as RadioGroup).check(toggleButton.id)
            selectedFragment = OurJobFragment.newInstance()
            navigateToFragment(selectedFragment)
        }

        // Only the unchecked buttons stay clickable; the checked one is shown as selected
        findViewById<RadioGroup>(R.id.toggleGroup).setOnCheckedChangeListener { group, checkedId ->
            for (i in 0 until group.childCount) {
                (group.getChildAt(i) as ToggleButton).run {
                    isEnabled = id != checkedId
                    isSelected = id == checkedId
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {
                // The up arrow is handled as a plain finish(), which closes this screen.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun updateTitle() {
        // Colors the activity's current title; unlike the home screen, it is not first set from a
        // string resource.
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

    private fun navigateToFragment(selectedFragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.frame_layout, selectedFragment)
        // No back stack entry is added, so Back leaves the activity instead of stepping through
        // earlier tabs.
        transaction.commit()
    }
}

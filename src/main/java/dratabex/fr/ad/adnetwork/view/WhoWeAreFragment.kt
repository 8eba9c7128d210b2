/*
 * Fragment for the who-we-are tab that fills a WebView with a local HTML page from the app's
 * assets, named by viewName. The WebView settings let JavaScript run and fit the page to the
 * screen width in a single column.
 */
package dratabex.fr.ad.adnetwork.view

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import dratabex.fr.ad.R

/**
 * A simple [Fragment] subclass.
 */
class WhoWeAreFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_who_we_are, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/$viewName.html")
        view.findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        view.findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        view.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        view.findViewById<WebView>(R.id.webView).settings.layoutAlgorithm =
            WebSettings.LayoutAlgorithm.SINGLE_COLUMN
    }

    companion object {
        private val viewName = "Qui sommes nous"

        /**
         * Takes no arguments; each call returns a new fragment.
         */
        fun newInstance() : WhoWeAreFragment = WhoWeAreFragment()
    }
}

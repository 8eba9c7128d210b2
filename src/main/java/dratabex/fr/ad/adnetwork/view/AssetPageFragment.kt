/*
 * Shows a bundled HTML page in a WebView, with one fragment subclass per page. Each subclass fixes
 * its page name, so it has the no-argument constructor the framework needs to recreate fragments.
 */
package dratabex.fr.ad.adnetwork.view

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import dratabex.fr.ad.R

/**
 * A tab of the network's pages: the page of assets named by [page], in a WebView.
 */
abstract class AssetPageFragment(private val page: String) : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout must hold a WebView with the id webView, which onViewCreated looks up.
        return inflater.inflate(R.layout.fragment_who_we_are, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The name becomes an asset file name: "Nos metiers" loads the asset Nos metiers.html.
        view.findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/$page.html")
    }
}

class OurExpertiseFragment : AssetPageFragment("Notre expertise") {
    companion object {
        fun newInstance(): OurExpertiseFragment = OurExpertiseFragment()
    }
}

class OurJobFragment : AssetPageFragment("Nos metiers") {
    companion object {
        fun newInstance(): OurJobFragment = OurJobFragment()
    }
}

/*
 * Shows one bundled HTML page full screen, with the shared child-screen title and up arrow. It
 * reuses the layout of the network's page fragments for its WebView.
 */
package dratabex.fr.ad.qualityengagement

import android.os.Bundle
import android.webkit.WebView

import dratabex.fr.ad.ChildScreenActivity
import dratabex.fr.ad.R

/**
 * The network's quality engagement, a page from assets like the network's own pages.
 */
class QualityEngagementActivity : ChildScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_who_we_are)
        findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/Engagement qualite.html")
    }
}

/*
 * Lists the news through the shared showList. NewsListViewHolder binds each row, and loadNews
 * starts the request whose answers arrive through the observed LiveData.
 */
package dratabex.fr.ad.news

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle

import dratabex.fr.ad.ChildScreenActivity
import dratabex.fr.ad.R

/**
 * The news list from AdService.news; a tap on a news opens NewsDetailActivity.
 */
class NewsActivity : ChildScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)

        // The ViewModel outlives a configuration change, so its LiveData hands the last list to
        // the recreated activity.
        val newsViewModel = ViewModelProviders.of(this).get(NewsViewModel::class.java)
        showList(R.id.news_list, newsViewModel.getNews(), newsViewModel.getError(), R.layout.news_list_item,
                ::NewsListViewHolder) { holder, news -> holder.bind(news) }
        newsViewModel.loadNews()
    }
}

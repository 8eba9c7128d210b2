package dratabex.fr.ad.news

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast

import dratabex.fr.ad.ChildScreenActivity
import dratabex.fr.ad.R
import dratabex.fr.ad.api.model.News

/**
 * The news list from AdService.news; a tap on a news opens NewsDetailActivity.
 */
class NewsActivity : ChildScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)

        val list = findViewById<RecyclerView>(R.id.news_list)
        list.layoutManager = LinearLayoutManager(this)

        val newsViewModel = ViewModelProviders.of(this).get(NewsViewModel::class.java)
        newsViewModel.getNews().observe(this, Observer { news -> list.adapter = NewsListAdapter(news ?: emptyList()) })
        newsViewModel.getError().observe(this, Observer { error ->
            error?.let { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() }
        })
        newsViewModel.loadNews()
    }

    private class NewsListAdapter(private val news: List<News>) : RecyclerView.Adapter<NewsListViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsListViewHolder {
            return NewsListViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.news_list_item, parent, false))
        }

        override fun onBindViewHolder(holder: NewsListViewHolder, position: Int) {
            holder.bind(news[position])
        }

        override fun getItemCount(): Int {
            return news.size
        }
    }
}

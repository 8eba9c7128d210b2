package dratabex.fr.ad.news

import dratabex.fr.ad.R

import android.app.Activity
import android.content.Intent
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import dratabex.fr.ad.api.model.News

class NewsListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val titleView: TextView = itemView.findViewById(R.id.news_title)
    /**
     * The transition name "news" below pairs this image with the shared image of the detail
     * screen.
     */
    private val imageView: ImageView = itemView.findViewById(R.id.news_image)

    fun bind(news: News) {
        titleView.text = news.title

        Picasso.get()
                .load(news.url)
                .resize(150, 100)
                .centerCrop()
                .error(R.drawable.sad_cloud)
                .into(imageView)

        // Configuration de l'action de clic sur le News
        itemView.setOnClickListener {
            // Lancement de l'Activity Détail News
            val intent = Intent(itemView.context, NewsDetailActivity::class.java)

            // Passage du News en Objet
            intent.putExtra(NewsDetailActivity.EXTRA_NEWS, news)

            // Options supplémentaire liées à l'Activity, ici une transition d'image
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(itemView.context as Activity, imageView, "news")

            // Lancement
            itemView.context.startActivity(intent, options.toBundle())
        }
    }
}

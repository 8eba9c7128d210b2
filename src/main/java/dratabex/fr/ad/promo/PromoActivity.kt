/*
 * Lists the promotions through showList. Each row is a PromoViewHolder showing the promotion's
 * name and an image that Picasso loads from its url, falling back to the sad_cloud drawable when
 * loading fails. loadPromos runs after the observers are attached.
 */
package dratabex.fr.ad.promo

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import dratabex.fr.ad.ChildScreenActivity
import dratabex.fr.ad.R
import dratabex.fr.ad.api.model.Promo

/**
 * The promotions from AdService.promo, each by its name and image.
 */
class PromoActivity : ChildScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promo)

        val promoViewModel = ViewModelProviders.of(this).get(PromoViewModel::class.java)
        showList(R.id.promo_list, promoViewModel.getPromos(), promoViewModel.getError(), R.layout.promo_list_item,
                ::PromoViewHolder) { holder, promo -> holder.bind(promo) }
        promoViewModel.loadPromos()
    }

    private class PromoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The views are looked up once per holder, not on every bind.
         */
        private val name: TextView = itemView.findViewById(R.id.promo_name)
        private val image: ImageView = itemView.findViewById(R.id.promo_image)

        fun bind(promo: Promo) {
            name.text = promo.name
            // Picasso replaces any earlier request for the same ImageView, so a recycled row does
            // not end up showing another promotion's image.
            Picasso.get()
                    .load(promo.url)
                    .error(R.drawable.sad_cloud)
                    .into(image)
        }
    }
}

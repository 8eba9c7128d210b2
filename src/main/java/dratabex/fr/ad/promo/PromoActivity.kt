package dratabex.fr.ad.promo

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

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

        val list = findViewById<RecyclerView>(R.id.promo_list)
        list.layoutManager = LinearLayoutManager(this)

        val promoViewModel = ViewModelProviders.of(this).get(PromoViewModel::class.java)
        promoViewModel.getPromos().observe(this, Observer { promos -> list.adapter = PromoListAdapter(promos ?: emptyList()) })
        promoViewModel.getError().observe(this, Observer { error ->
            error?.let { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() }
        })
        promoViewModel.loadPromos()
    }

    private class PromoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.promo_name)
        private val image: ImageView = itemView.findViewById(R.id.promo_image)

        fun bind(promo: Promo) {
            name.text = promo.name
            Picasso.get()
                    .load(promo.url)
                    .error(R.drawable.sad_cloud)
                    .into(image)
        }
    }

    private class PromoListAdapter(private val promos: List<Promo>) : RecyclerView.Adapter<PromoViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PromoViewHolder {
            return PromoViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.promo_list_item, parent, false))
        }

        override fun onBindViewHolder(holder: PromoViewHolder, position: Int) {
            holder.bind(promos[position])
        }

        override fun getItemCount(): Int {
            return promos.size
        }
    }
}

/*
 * Feeds a list of AdCenter items to a RecyclerView: each row is inflated from the ad_center_card
 * layout and filled by its view holder's bind with the item at that position.
 */
package com.garbevio.dratabex.fr.layoutbeautifulsample.cards.listanimations

import dratabex.fr.ad.R
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import dratabex.fr.ad.domain.AdCenter

class AdCenterCardListAdapter(var list: List<AdCenter>) : RecyclerView.Adapter<AdCenterCardListViewHolder>() {


    override fun onCreateViewHolder(viewGroup: ViewGroup, itemType: Int): AdCenterCardListViewHolder {
        val layoutView = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.ad_center_card, viewGroup, false)
        return AdCenterCardListViewHolder(layoutView)
    }

    override fun onBindViewHolder(myViewHolder: AdCenterCardListViewHolder, position: Int) {
        myViewHolder.bind(list[position])
    }

    override fun getItemCount(): Int {
        return list.size
    }
}

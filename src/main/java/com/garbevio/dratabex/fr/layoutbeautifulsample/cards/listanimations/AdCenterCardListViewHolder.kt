/*
 * Fills one card row with a center's name, address and weekly hours, and wires its two icons to
 * actions. bind writes the text fields, then displayCenterHours pairs seven hour views with seven
 * day labels by index and passes each day's Hour to displayHourForDay, which builds the text and
 * hides both views when it is empty. The itinerary icon launches the Maps app with a navigation
 * query on the address. The call icon either requests the CALL_PHONE permission or starts an
 * intent with the number stripped of spaces.
 */
package com.garbevio.dratabex.fr.layoutbeautifulsample.cards.listanimations

import dratabex.fr.ad.R
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dratabex.fr.ad.domain.AdCenter
import dratabex.fr.ad.domain.Hour

class AdCenterCardListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Views are looked up once per holder, so recycling a row only needs bind to change their
     * content.
     */
    private val name = itemView.findViewById(R.id.center_name) as TextView
    private val address = itemView.findViewById(R.id.center_address) as TextView
    private val mondayHours = itemView.findViewById(R.id.monday_hours) as TextView
    private val mondayLabel = itemView.findViewById(R.id.monday_label) as TextView
    private val tuesdayHours = itemView.findViewById(R.id.tuesday_hours) as TextView
    private val wednesdayHours = itemView.findViewById(R.id.wednesday_hours) as TextView
    private val thursdayHours = itemView.findViewById(R.id.thursday_hours) as TextView
    private val fridayHours = itemView.findViewById(R.id.friday_hours) as TextView
    private val saturdayHours = itemView.findViewById(R.id.saturday_hours) as TextView
    private val sundayHours = itemView.findViewById(R.id.sunday_hours) as TextView
    private val tuesdayLabel = itemView.findViewById(R.id.tuesday_label) as TextView
    private val wednesdayLabel = itemView.findViewById(R.id.wednesday_label) as TextView
    private val thursdayLabel = itemView.findViewById(R.id.thursday_label) as TextView
    private val fridayLabel = itemView.findViewById(R.id.friday_label) as TextView
    private val saturdayLabel = itemView.findViewById(R.id.saturday_label) as TextView
    private val sundayLabel = itemView.findViewById(R.id.sunday_label) as TextView
    private val itineraryView = itemView.findViewById(R.id.itinerary_icon) as ImageView
    private val callView = itemView.findViewById(R.id.call_icon) as ImageView


    fun bind(center: AdCenter){
        name.text = center.name
        address.text = center.address
        displayCenterHours(center)
        // Listeners are set again on every bind, so a recycled row acts on its current center and
        // not on the one it was first bound to.
        itineraryView.setOnClickListener {
            openMapsItinerary(center)
        }
        callView.setOnClickListener {
            call(center)
        }
    }


    /**
     * When the permission is missing, the tap only requests it with request code 1 and no intent
     * is started, so a further tap is needed after granting.
     */
    private fun call(adCenter: AdCenter) {
        if (itemView.context.checkPermission(Manifest.permission.CALL_PHONE, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 1 for the call permission
            ActivityCompat.requestPermissions(
                itemView.context as Activity,
                arrayOf(Manifest.permission.CALL_PHONE), 1
            )
        } else {
            // Spaces are removed before building the tel: URI, e.g. "01 23 45" becomes tel:012345.
            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + adCenter.tel.replace(" ", "")))
            intent.action = Intent.ACTION_VIEW
            itemView.context.startActivity(intent)
        }

    }

    private fun openMapsItinerary(adCenter: AdCenter) {
        val mapIntent = Uri.parse(String.format("google.navigation:q=%s", adCenter.address))
        // The Maps launch intent is reused with its action and data replaced, so the navigation
        // query opens in that package.
        val mapsPackage = itemView.context.packageManager.getLaunchIntentForPackage("com.google.android.apps.maps")

        mapsPackage!!.action = Intent.ACTION_VIEW
        mapsPackage.data = mapIntent
        itemView.context.startActivity(mapsPackage)
    }

    private fun displayCenterHours(center: AdCenter) {
        // Order is Monday to Sunday, and index i of both arrays and of center.hours must be the
        // same day, so center.hours needs at least seven entries.
        val hoursView = arrayOf(
            mondayHours,
            tuesdayHours,
            wednesdayHours,
            thursdayHours,
            fridayHours,
            saturdayHours,
            sundayHours
        )
        val hoursLabel = arrayListOf(
            mondayLabel, tuesdayLabel, wednesdayLabel, thursdayLabel, fridayLabel,
            saturdayLabel, sundayLabel)

        // Each of the seven days is rewritten on every bind, so no text or visibility is left over
        // from a previous center.
        for (i in hoursView.indices) {
            displayHourForDay(hoursView[i],hoursLabel[i],center.hours[i])
        }
    }

    private fun displayHourForDay(view: TextView,dayLabel: TextView,hour: Hour) {
        // The text stays empty unless morningStartHour is set, and afternoon hours are only read
        // inside that branch. For example, morning 9 to 12 and afternoon 14 to 18 give the morning
        // text, then the arrow, then the afternoon text. A day with no morning start gets an empty
        // string and is hidden.
        var hours = ""

        if (hour.morningStartHour != null) {
            if (hour.morningEndHour != null) {
                val morningHours = itemView.context.resources.getString(R.string.ad_center_hours_morning)
                // The resource string is used as a format string, filled with the start and end
                // hour.
                hours += String.format(morningHours, hour.morningStartHour, hour.morningEndHour)
            }
            if (hour.afternoonStartHour != null) {
                // The separator is added whenever an afternoon start exists, before the afternoon
                // end is checked.
                hours += "  ->  "
                if (hour.afternoonEndHour != null) {
                    val morningHours = itemView.context.resources.getString(R.string.ad_center_hours_morning)
                    hours += String.format(morningHours, hour.afternoonStartHour, hour.afternoonEndHour)
                }
            }
        }
        // The text is assigned even when it is empty, which clears hours left on a recycled row.
        view.text = hours
        // INVISIBLE keeps the empty day's space so the rows below stay aligned.
        // A recycled row may come with the day hidden, so an open day is shown again.
        if(hours == ""){
            view.visibility = View.INVISIBLE
            dayLabel.visibility = View.INVISIBLE
        } else {
            view.visibility = View.VISIBLE
            dayLabel.visibility = View.VISIBLE
        }
    }

}

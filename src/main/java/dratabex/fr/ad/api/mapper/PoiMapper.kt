/*
 * Converts API points of interest into AdCenter domain objects. Each POI becomes one center whose
 * type comes from its garage flag, with a seven-day opening schedule and a single joined address
 * line. toAdCenters applies the same conversion across a list and turns a null list into an empty
 * one.
 */
package dratabex.fr.ad.api.mapper

import dratabex.fr.ad.api.model.Poi
import dratabex.fr.ad.domain.AdCenter
import dratabex.fr.ad.domain.Hour

class PoiMapper {

    fun toAdCenter(poi: Poi): AdCenter {

        // A POI whose garage flag is false becomes a site, and only true selects the garage type.
        var type = AdCenter.TYPE_SITE
        if (poi.garage) {
            type = AdCenter.TYPE_GARAGE
        }

        // Each Hour takes four values in a fixed order: morning start, morning end, afternoon
        // start, afternoon end.
        val hourMonday = Hour(poi.monday_am_start,
                poi.monday_am_end,
                poi.monday_pm_start,
                poi.monday_pm_end)

        val hourTuesday = Hour(poi.tuesday_am_start,
                poi.tuesday_am_end,
                poi.tuesday_pm_start,
                poi.tuesday_pm_end)

        val hourWednesday = Hour(poi.wednesday_am_start,
                poi.wednesday_am_end,
                poi.wednesday_pm_start,
                poi.wednesday_pm_end)

        val hourThursday = Hour(poi.thursday_am_start,
                poi.thursday_am_end,
                poi.thursday_pm_start,
                poi.thursday_pm_end)

        val hourFriday = Hour(poi.friday_am_start,
                poi.friday_am_end,
                poi.friday_pm_start,
                poi.friday_pm_end)

        val hourSaturday = Hour(poi.saturday_am_start,
                poi.saturday_am_end,
                poi.saturday_pm_start,
                poi.saturday_pm_end)

        val hourSunday = Hour(poi.sunday_am_start,
                poi.sunday_am_end,
                poi.sunday_pm_start,
                poi.sunday_pm_end)

        // The list is built in weekday order, so index 0 is Monday and index 6 is Sunday.
        val hourList = ArrayList<Hour>()
        hourList.add(hourMonday)
        hourList.add(hourTuesday)
        hourList.add(hourWednesday)
        hourList.add(hourThursday)
        hourList.add(hourFriday)
        hourList.add(hourSaturday)
        hourList.add(hourSunday)

        return AdCenter(type,
                poi.name,
                poi.lat,
                poi.lng,
                poi.address + " " + poi.cp + " " + poi.town,
                hourList,
                poi.negoce,
                poi.atelier,
                poi.reglementaire,
                poi.tel)
    }

    /**
     * Returns a new list in the same order as the input, and both a null input and an empty input
     * yield an empty list.
     */
    fun toAdCenters(pois: List<Poi>?): List<AdCenter> {
        if (pois != null) {
            val adCenters = ArrayList<AdCenter>()
            pois.forEach {
                val adCenter = toAdCenter(it)
                adCenters.add(adCenter)
            }
            return adCenters
        } else {
            return ArrayList()
        }
    }


}

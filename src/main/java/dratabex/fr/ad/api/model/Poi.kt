/*
 * Holds one place as plain mutable fields: name and postal details, coordinates, contact links, a
 * distance, five Boolean flags and opening hours as four strings per weekday. Every field has a
 * default, so an instance needs no constructor arguments, and the class has no methods or checks.
 */
package dratabex.fr.ad.api.model

class Poi {
    var id: Int = -1
    var name: String = ""
    var address: String = ""
    var cp: String = ""
    var town: String = ""
    var lat: Double = 0.0
    var lng: Double = 0.0
    var tel: String = ""
    var url: String = ""
    var distance: Double = 0.0
    var centre: Boolean = false
    var reglementaire: Boolean = false
    /**
     * atelier and garage default to true, while the other three flags default to false.
     */
    var atelier: Boolean = true
    var negoce: Boolean = false
    /**
     * Each weekday has morning and afternoon start and end times as text, left empty when unset.
     */
    var monday_am_start: String = ""
    var monday_am_end: String = ""
    var monday_pm_start: String = ""
    var monday_pm_end: String = ""
    var tuesday_am_start: String = ""
    var tuesday_am_end: String = ""
    var tuesday_pm_start: String = ""
    var tuesday_pm_end: String = ""
    var wednesday_am_start: String = ""
    var wednesday_am_end: String = ""
    var wednesday_pm_start: String = ""
    var wednesday_pm_end: String = ""
    var thursday_am_start: String = ""
    var thursday_am_end: String = ""
    var thursday_pm_start: String = ""
    var thursday_pm_end: String = ""
    var friday_am_start: String = ""
    var friday_am_end: String = ""
    var friday_pm_start: String = ""
    var friday_pm_end: String = ""
    var saturday_am_start: String = ""
    var saturday_am_end: String = ""
    var saturday_pm_start: String = ""
    var saturday_pm_end: String = ""
    var sunday_am_start: String = ""
    var sunday_am_end: String = ""
    var sunday_pm_start: String = ""
    var sunday_pm_end: String = ""
    var garage: Boolean = true
}

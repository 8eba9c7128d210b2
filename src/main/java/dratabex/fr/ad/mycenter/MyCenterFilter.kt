/*
 * Holds mutable toggles for showing garages or centers and for required spare-parts, washing and
 * chrono services, plus a helper that turns a boolean into 1 or 0.
 */
package dratabex.fr.ad.mycenter

data class MyCenterFilter(var displayGarages: Boolean,
                     var displayCenters: Boolean,
                     var hasSpareParts:Boolean,
                     var hasWashing:Boolean,
                     var hasChrono:Boolean) {

    companion object {

        fun getIntFromBool(bool:Boolean):Int{
            if (bool) return 1
            else return 0
        }
    }

}

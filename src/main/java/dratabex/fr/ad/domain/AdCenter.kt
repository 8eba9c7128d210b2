/*
 * Holds a center's kind, name, coordinates, address, opening hours, phone and service flags; the
 * flags and phone can change after construction.
 */
package dratabex.fr.ad.domain

data class AdCenter(
    val type: String,
    val name: String,
    val lat:Double,
    val lng:Double,
    val address:String,
    val hours:List<Hour>,
    var hasSpareParts: Boolean,
    var hasWashing: Boolean,
    var hasChrono: Boolean,
    var tel: String
    ){
    /**
     * Intended values for type, which itself accepts any string.
     */
    companion object {
        val TYPE_GARAGE = "garage"
        val TYPE_SITE = "site"
    }
}

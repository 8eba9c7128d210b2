/*
 * Both fields start false and empty, and PromoViewModel posts result only when success holds.
 */
package dratabex.fr.ad.api.model

/**
 * The API's answer to a promotions request: result holds the items when success is true.
 */
class PromoResult {
    var success: Boolean = false
    var result: List<Promo> = emptyList()
}

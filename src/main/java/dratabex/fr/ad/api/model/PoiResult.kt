/*
 * Both fields start false and empty, and MyCenterViewModel maps result only when success holds.
 */
package dratabex.fr.ad.api.model

/**
 * The API's answer to a poi (points of interest) request: result holds the items when success is true.
 */
class PoiResult {
    var success: Boolean = false
    var result: List<Poi> = emptyList()
}

/*
 * Holds one promotion's order, name, links and timestamps as mutable fields.
 */
package dratabex.fr.ad.api.model

class Promo {
    var id: Int = 0
    var order: Int = 1
    var name: String = ""
    var link: String = ""
    var created_at = ""
    var updated_at = ""
    var start_at: String = ""
    var end_at: String = ""
    var url: String = ""
}

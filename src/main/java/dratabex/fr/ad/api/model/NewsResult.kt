/*
 * A mutable holder whose fields start false and empty, so an unset answer reads as a failure with
 * no items.
 */
package dratabex.fr.ad.api.model

/**
 * The API's answer to a news request: result holds the items when success is true.
 */
class NewsResult {
    var success: Boolean = false
    var result: List<News> = emptyList()
}

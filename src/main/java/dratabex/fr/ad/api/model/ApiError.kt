/*
 * Carries one error message in a data class with value equality.
 */
package dratabex.fr.ad.api.model

data class ApiError(val message: String)

/*
 * Holds a morning and an afternoon opening span as nullable start and end strings, so any bound
 * may be absent.
 */
package dratabex.fr.ad.domain

data class Hour(
                val morningStartHour: String?,
                val morningEndHour: String?,
                val afternoonStartHour: String?,
                val afternoonEndHour: String?)

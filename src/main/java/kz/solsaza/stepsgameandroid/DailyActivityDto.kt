/*
 * Serializable record of one day's activity totals, with source set to health_connect when not
 * given.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class DailyActivityDto (
    val date: String,
    val steps: Int,
    val distanceMeters: Int,
    val flights: Int,
    val activeEnergyKcal: Int,
    val source: String = "health_connect"
)

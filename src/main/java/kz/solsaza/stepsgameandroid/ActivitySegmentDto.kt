/*
 * Serializable record of one activity interval's steps, distance, flights and energy, with source
 * defaulting to health_connect.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class ActivitySegmentDto(
    val date: String,
    val startTime: String,
    val endTime: String,
    val steps: Int,
    val distanceMeters: Int,
    val flights: Int,
    val activeEnergyKcal: Int,
    val source: String = "health_connect",
)

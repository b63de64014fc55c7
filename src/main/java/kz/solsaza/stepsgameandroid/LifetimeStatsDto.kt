/*
 * Serializable holder for lifetime activity totals; every field defaults to zero, so missing keys
 * decode as zero.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class LifetimeStatsDto(
    val steps: Int = 0,
    val distanceMeters: Int = 0,
    val flights: Int = 0,
    val activeEnergyKcal: Int = 0,
    val achievementPoints: Int = 0,
    val completedAchievementsCount: Int = 0
)

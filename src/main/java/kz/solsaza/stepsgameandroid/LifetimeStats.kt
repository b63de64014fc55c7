package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/**
 * Lifetime-накопления: шаги, дистанция, этажи, активная энергия и очки достижений.
 * Отсутствующие при десериализации поля равны 0.
 */
@Serializable
data class LifetimeStats(
    val steps: Int = 0,
    val distanceMeters: Int = 0,
    val flights: Int = 0,
    val activeEnergyKcal: Int = 0,
    val achievementPoints: Int = 0,
    val completedAchievementsCount: Int = 0
)

/*
 * Serializable profile of one friend, where only friendshipId and user are required.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx.serialization decode input that omits stats, achievements or equipment.
 */
@Serializable
data class FriendProfile(
    val friendshipId: Int,
    val user: FriendUser,
    val lifetimeStats: LifetimeStats = LifetimeStats(),
    val recentAchievements: List<FriendAchievement> = emptyList(),
    val equipment: Equipment = Equipment.empty,
    val earnedAchievementSections: List<FriendAchievementSection> = emptyList()
)

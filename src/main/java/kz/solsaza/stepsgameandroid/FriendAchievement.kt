/*
 * Serializable achievement record whose fields all have defaults, so kotlinx decoding accepts
 * missing keys; absent points decode as zero.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class FriendAchievement(
    val achievementId: Int? = null,
    val alias: String? = null,
    val title: String? = null,
    val description: String? = null,
    val pointsAwarded: Int = 0,
    val completedAt: String? = null,
    val category: FriendAchievementCategory? = null
)

/*
 * Models one serializable section of a friend's achievements, grouping its achievement entries
 * with display text, icon references and earned and total counts.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/**
 * When decoding, properties with defaults may be absent from the input, but id, kind and title
 * must be present.
 */
@Serializable
data class FriendAchievementSection(
    val id: Int,
    val alias: String? = null,
    val kind: String,
    val title: String,
    val description: String? = null,
    val iconAssetKey: String? = null,
    val iconUrl: String? = null,
    val earnedCount: Int = 0,
    val totalCount: Int? = null,
    val hidesTotalCount: Boolean = false,
    val achievements: List<FriendAchievement> = emptyList()
)

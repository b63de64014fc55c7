/*
 * Describes one friend achievement category as a serializable record of optional fields.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding accepts input that omits any of them.
 */
@Serializable
data class FriendAchievementCategory(
    val id: Int? = null,
    val alias: String? = null,
    val kind: String? = null,
    val title: String? = null,
    val iconAssetKey: String? = null,
    val iconUrl: String? = null
)

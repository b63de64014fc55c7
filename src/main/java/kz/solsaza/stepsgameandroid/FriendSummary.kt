/*
 * Serializable friend entry where only friendshipId is required; other fields default to null, or
 * zero for points.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class FriendSummary(
    val friendshipId: Int,
    val userId: Int? = null,
    val displayName: String? = null,
    val avatar: FriendAvatar? = null,
    val selectedTitle: FriendTitle? = null,
    val achievementPoints: Int = 0,
)

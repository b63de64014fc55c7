/*
 * Serializable friend record; only id is required, and missing optional fields decode to their
 * defaults.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class FriendUser(
    val id: Int,
    val displayName: String? = null,
    val avatar: FriendAvatar? = null,
    val selectedTitle: FriendTitle? = null,
    val achievementPoints: Int = 0,
)

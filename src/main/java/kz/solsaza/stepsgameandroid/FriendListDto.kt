/*
 * Serializable friend list; an absent friends key decodes to an empty list, other absent fields to
 * null.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class FriendListDto(
    val friendCode: String? = null,
    val friendCount: Int? = null,
    val friends: List<FriendSummary> = emptyList(),
)

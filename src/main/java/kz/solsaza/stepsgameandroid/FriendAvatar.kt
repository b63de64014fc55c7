/*
 * Serializable friend avatar record; every field defaults to null, so decoding succeeds when any
 * key is absent.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class FriendAvatar(
    val id: Int? = null,
    val alias: String? = null,
    val assetKey: String? = null,
    val imageUrl: String? = null,
    val name: String? = null,
    val description: String? = null,
)

/*
 * Holds a player's profile as an immutable record that kotlinx.serialization can encode and
 * decode.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any of them, and id then
 * falls back to "local".
 */
@Serializable
data class PlayerProfile(
    val id: String = "local",
    val displayName: String = "Герой",
    val email: String? = null,
    val avatarId: Int? = null,
    val avatarAssetKey: String = "avatar_default",
    val avatarImageUrl: String? = null,
    val friendCode: String? = null,
    val friendCount: Int = 0,
    val title: String? = null,
    val availableTitles: List<PlayerTitle> = emptyList(),
    val isPublicProfile: Boolean = true,
)

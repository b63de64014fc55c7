/*
 * Holds a user's profile as a kotlinx.serialization record, with nested avatar and title objects.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so input missing any other key decodes to null there; under default
 * settings, fields still null are left out when encoding.
 */
@Serializable
data class UserDto(
    val id: Int,
    val email: String? = null,
    val friendCode: String? = null,
    val friendCount: Int? = null,
    val displayName: String? = null,
    val dailyStepGoal: Int? = null,
    val avatarId: Int? = null,
    val avatarAssetKey: String? = null,
    val avatar: AvatarDto? = null,
    val timeZone: String? = null,
    val isPublicProfile: Boolean? = null,
    val activeCategoryId: Int? = null,
    val activeCategoryChangedAt: String? = null,
    val locale: String? = null,
    val selectedTitle: PlayerTitleDto? = null,
    val availableTitles: List<PlayerTitleDto>? = null
)

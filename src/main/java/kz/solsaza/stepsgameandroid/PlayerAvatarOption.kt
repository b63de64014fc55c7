/*
 * Describes one avatar choice with identifiers, optional display details, and default and selected
 * flags, encodable through kotlinx.serialization.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class PlayerAvatarOption(
    val id: String,
    val backendId: Int?,
    val assetKey: String,
    val imageUrl: String?,
    val name: String?,
    val description: String?,
    val categoryId: Int?,
    val isDefault: Boolean,
    val isSelected: Boolean,
)

/*
 * Describes one avatar as a serializable data class whose fields can be encoded and decoded.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/**
 * Decoding needs id, alias and assetKey; any other field may be absent and then stays null.
 */
@Serializable
data class AvatarDto(
    val id: Int,
    val alias: String,
    val assetKey: String,
    val categoryId: Int? = null,
    val imageUrl: String? = null,
    val name: String? = null,
    val description: String? = null,
    val isDefault: Boolean? = null,
    val isSelected: Boolean? = null
)

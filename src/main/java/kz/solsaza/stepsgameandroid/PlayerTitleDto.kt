/*
 * Serializable title record that adds an alias and unlock time.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class PlayerTitleDto(
    val id: Int,
    val alias: String,
    val name: String,
    val description: String? = null,
    val isSelected: Boolean? = null,
    val unlockedAt: String? = null,
)

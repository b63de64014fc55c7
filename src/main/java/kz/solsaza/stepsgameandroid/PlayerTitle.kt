/*
 * Holds one serializable player title; a missing description becomes null and selection becomes
 * false.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class PlayerTitle(
    val id: Int,
    val name: String,
    val description: String? = null,
    val isSelected: Boolean = false,
)

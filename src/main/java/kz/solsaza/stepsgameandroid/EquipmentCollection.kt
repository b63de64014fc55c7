/*
 * Serializable equipment collection model; the description is optional and defaults to null when
 * absent.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class EquipmentCollection(
    val id: Int,
    val alias: String,
    val name: String,
    val description: String? = null
)

/*
 * Serializable equipment collection: when absent, description defaults to null and items to an
 * empty list.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class EquipmentStoreCollection(
    val id: Int,
    val alias: String,
    val name: String,
    val description: String? = null,
    val items: List<EquipmentItem> = emptyList()
)

/*
 * Serializable transfer form of an equipment collection, which toEquipmentStoreCollection turns
 * into an EquipmentStoreCollection.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class EquipmentStoreCollectionDto(
    val id: Int,
    val alias: String,
    val name: String,
    val description: String? = null,
    val items: List<EquipmentItemDto> = emptyList(),
) {
    /**
     * Copies the id, alias, name and description unchanged and converts each item with its
     * toEquipmentItem, keeping list order; an empty list stays empty.
     */
    fun toEquipmentStoreCollection() = EquipmentStoreCollection(
        id = id,
        alias = alias,
        name = name,
        description = description,
        items = items.map { it.toEquipmentItem() },
    )
}

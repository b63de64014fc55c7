/*
 * Holds a serialized equipment payload and converts it to the Equipment model, mapping each list
 * element through its own converter and passing the equipped map through unchanged.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty collection, so a payload missing any of these keys still
 * decodes.
 */
@Serializable
data class EquipmentDto(
    val inventory: List<UserEquipmentItemDto> = emptyList(),
    val equipped: Map<String, Int?> = emptyMap(),
    val storeItems: List<EquipmentItemDto> = emptyList(),
    val storeCollections: List<EquipmentStoreCollectionDto> = emptyList(),
) {
    fun toEquipment(): Equipment {
        return Equipment(
            inventory = inventory.map { it.toUserEquipmentItem() },
            equipped = equipped,
            storeItems = storeItems.map { it.toEquipmentItem() },
            storeCollections = storeCollections.map { it.toEquipmentStoreCollection() },
        )
    }
}

/*
 * Serializable snapshot of inventory, equipped ids per string key, and store listings, each
 * defaulting to empty.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class Equipment(
    val inventory: List<UserEquipmentItem> = emptyList(),
    val equipped: Map<String, Int?> = emptyMap(),
    val storeItems: List<EquipmentItem> = emptyList(),
    val storeCollections: List<EquipmentStoreCollection> = emptyList()
) {
    companion object {
        /**
         * One shared instance with every collection empty.
         */
        val empty = Equipment()
    }
}

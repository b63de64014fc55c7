/*
 * Holds an equipment item as decoded with kotlinx.serialization and turns it into an
 * EquipmentItem, converting the nested collection the same way.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, alias, slot, rarity or name is missing, because they have no defaults.
 * Every other field may be absent.
 */
@Serializable
data class EquipmentItemDto(
    val id: Int,
    val alias: String,
    val slot: String,
    val rarity: String,
    val collection: EquipmentCollectionDto? = null,
    val name: String,
    val description: String? = null,
    val imageUrl: String? = null,
    val softPrice: Int? = null,
    val iapProductId: String? = null,
    val canPurchaseWithCurrency: Boolean? = null,
    val canPurchaseWithIap: Boolean? = null,
) {
    /**
     * A missing purchase flag becomes false, so an item without flags counts as buyable neither
     * with currency nor through IAP. Other nullable fields are passed on as they are.
     */
    fun toEquipmentItem() = EquipmentItem(
        id = id,
        alias = alias,
        slot = slot,
        rarity = rarity,
        collection = collection?.toEquipmentCollection(),
        name = name,
        description = description,
        imageUrl = imageUrl,
        softPrice = softPrice,
        iapProductId = iapProductId,
        canPurchaseWithCurrency = canPurchaseWithCurrency ?: false,
        canPurchaseWithIap = canPurchaseWithIap ?: false,
    )
}

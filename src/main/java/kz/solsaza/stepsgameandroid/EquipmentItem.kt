/*
 * Describes one equipment item as a plain serializable value whose optional fields fall back to
 * null or false.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/**
 * Properties that have defaults may be missing from the input when decoding.
 */
@Serializable
data class EquipmentItem(
    val id: Int,
    val alias: String,
    val slot: String,
    val rarity: String,
    val collection: EquipmentCollection? = null,
    val name: String,
    val description: String? = null,
    val imageUrl: String? = null,
    val softPrice: Int? = null,
    val iapProductId: String? = null,
    val canPurchaseWithCurrency: Boolean = false,
    val canPurchaseWithIap: Boolean = false
)

/*
 * Serializable holder of an equipment item's source references; every field defaults to null, so
 * any subset may be present.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class EquipmentSource(
    val achievementId: Int? = null,
    val achievementAlias: String? = null,
    val achievementTitle: String? = null,
    val walletTransactionId: Int? = null,
    val iapPurchaseId: Int? = null,
    val sourceUserId: Int? = null,
    val metadata: Map<String, String>? = null,
)

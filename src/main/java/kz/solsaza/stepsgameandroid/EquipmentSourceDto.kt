/*
 * Holds a decoded record of where an equipment item came from and converts it field for field into
 * the app's EquipmentSource.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so JSON that leaves out any of these keys still decodes.
 */
@Serializable
data class EquipmentSourceDto(
    val achievementId: Int? = null,
    val achievementAlias: String? = null,
    val achievementTitle: String? = null,
    val walletTransactionId: Int? = null,
    val iapPurchaseId: Int? = null,
    val sourceUserId: Int? = null,
    val metadata: Map<String, String>? = null,
) {
    /**
     * Maps each field by name without checks, so nulls pass through to EquipmentSource unchanged.
     */
    fun toEquipmentSource() = EquipmentSource(
        achievementId = achievementId,
        achievementAlias = achievementAlias,
        achievementTitle = achievementTitle,
        walletTransactionId = walletTransactionId,
        iapPurchaseId = iapPurchaseId,
        sourceUserId = sourceUserId,
        metadata = metadata,
    )
}

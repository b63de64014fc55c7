/*
 * Holds a user's owned equipment item as received in serialized form and maps it to the app model.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class UserEquipmentItemDto(
    val userEquipmentItemId: Int,
    val item: EquipmentItemDto,
    val sourceType: String,
    val source: EquipmentSourceDto? = null,
    val acquiredAt: String? = null,
    val isEquipped: Boolean? = null,
    val equippedAt: String? = null,
    val stepsWalked: Int? = null
) {
    /**
     * The nested item and source DTOs convert themselves, a missing isEquipped becomes false and a
     * missing stepsWalked becomes 0, while the timestamps stay nullable.
     */
    fun toUserEquipmentItem(): UserEquipmentItem = UserEquipmentItem(
        userEquipmentItemId = userEquipmentItemId,
        item = item.toEquipmentItem(),
        sourceType = sourceType,
        source = source?.toEquipmentSource(),
        acquiredAt = acquiredAt,
        isEquipped = isEquipped ?: false,
        equippedAt = equippedAt,
        stepsWalked = stepsWalked ?: 0
    )
}

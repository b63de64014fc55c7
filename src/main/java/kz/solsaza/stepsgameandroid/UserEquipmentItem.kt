/*
 * Describes one owned equipment item, with its source, equipped state and steps walked.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/**
 * Fields missing from serialized input decode to their defaults: null, false or zero.
 */
@Serializable
data class UserEquipmentItem(
    val userEquipmentItemId: Int,
    val item: EquipmentItem,
    val sourceType: String,
    val source: EquipmentSource? = null,
    val acquiredAt: String? = null,
    val isEquipped: Boolean = false,
    val equippedAt: String? = null,
    val stepsWalked: Int = 0
)

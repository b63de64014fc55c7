/*
 * Serializable payload holding an optional item id, a required locale, and a time zone that
 * defaults to the system zone id.
 */
package kz.solsaza.stepsgameandroid

import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class EquipEquipmentSlotBody(
    val userEquipmentItemId: Int? = null,
    val locale: String,
    val timeZone: String? = ZoneId.systemDefault().id
)

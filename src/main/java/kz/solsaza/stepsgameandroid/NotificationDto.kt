/*
 * Holds one serializable notification; only id, type, title and body are required, and any other
 * field missing from the input decodes as null or an empty list.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class NotificationDto(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    val points: Int? = null,
    val completionId: Int? = null,
    val completionIds: List<Int> = emptyList(),
    val achievementId: Int? = null,
    val achievementType: String? = null,
    val icon: String? = null,
    val completedAt: String? = null
)

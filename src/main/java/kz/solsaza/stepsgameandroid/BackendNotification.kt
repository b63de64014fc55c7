package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/**
 * A notification from the bootstrap, as BootstrapDto maps it from NotificationDto.
 */
@Serializable
data class BackendNotification(
    val id: String,
    val title: String,
    val body: String,
    val type: String,
    val points: Int? = null,
    val completionId: Int? = null,
    val completionIds: List<Int> = emptyList(),
    val achievementId: Int? = null,
    val achievementType: String? = null,
    val icon: String? = null,
    val createdAt: String? = null,
)

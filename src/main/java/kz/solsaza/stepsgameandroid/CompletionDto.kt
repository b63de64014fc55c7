package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/**
 * Serializable achievement completion; completedAt defaults to null when omitted.
 */
@Serializable
data class CompletionDto(
    val achievementId: Int,
    val completedAt: String? = null
)

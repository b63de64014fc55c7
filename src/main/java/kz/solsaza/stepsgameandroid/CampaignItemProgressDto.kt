/*
 * Carries the progress values of one campaign item for kotlinx serialization, and nothing here
 * derives or checks them against each other.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when keys are absent.
 */
@Serializable
data class CampaignItemProgressDto(
    val currentValue: Int = 0,
    val targetValue: Int = 1,
    val remainingValue: Int = 0,
    val remainingText: String? = null,
    val progressRatio: Double = 0.0,
    val isCompleted: Boolean = false,
    val completedAt: String? = null,
    val completionCount: Int = 0,
    val completedPeriodKeys: List<String>? = null
)

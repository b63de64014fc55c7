/*
 * Holds one achievement's display text, points and progress toward its target value, serializable
 * with kotlinx.serialization.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/**
 * criteriaText defaults to description; progressRatio is derived from currentValue, targetValue
 * and isCompleted.
 */
@Serializable
data class Achievement(
    val id: String,
    val title: String,
    val description: String,
    val points: Int,
    val type: String,
    val isRequiredForLegendary: Boolean,
    val currentValue: Int,
    val targetValue: Int,
    val remainingValue: Int,
    val remainingText: String?,
    val isCompleted: Boolean,
    val completedAt: String?,
    val criteriaText: String = description,
    val progressRatio: Float = progressRatio(currentValue, targetValue, isCompleted)
)

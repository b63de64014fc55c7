/*
 * Holds one quest's progress as a serializable value; criteria text and progress ratio come from
 * the other fields when not given.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/**
 * If decoded input lacks criteriaText or progressRatio, kotlinx.serialization uses their defaults,
 * which read description, currentValue, targetValue and isCompleted, all declared earlier.
 */
@Serializable
data class Quest(
    val id: String,
    val title: String,
    val description: String,
    val points: Int,
    val currentValue: Int,
    val targetValue: Int,
    val remainingValue: Int,
    val remainingText: String?,
    val isCompleted: Boolean,
    val isWeekly: Boolean,
    val completionCount: Int,
    val completedPeriodKeys: List<String>,
    val criteriaText: String = description,
    val progressRatio: Float = progressRatio(currentValue, targetValue, isCompleted),
)

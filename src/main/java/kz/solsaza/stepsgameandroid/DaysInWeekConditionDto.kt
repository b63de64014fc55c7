/*
 * Serializable pair of integers, days and steps, with no range checks applied.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class DaysInWeekConditionDto(
    val days: Int,
    val steps: Int
)

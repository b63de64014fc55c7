/*
 * Serializable pairing of a time string with a required step count.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class TimedStepsConditionDto(
    val time: String,
    val steps: Int,
)

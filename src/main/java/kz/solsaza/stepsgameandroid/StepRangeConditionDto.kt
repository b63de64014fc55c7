/*
 * Serializable holder for two required integer bounds, min and max.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class StepRangeConditionDto(
    val min: Int,
    val max: Int,
)

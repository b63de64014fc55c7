/*
 * Serializable step condition whose three fields are optional and become null when missing.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Json decoding accepts snake_case or camelCase step keys, while encoding writes snake_case.
 */
@Serializable
data class StepsRangeProgressConditionDto(
    @SerialName("min_steps")
    @JsonNames("minSteps")
    val minSteps: Int? = null,
    @SerialName("max_steps")
    @JsonNames("maxSteps")
    val maxSteps: Int? = null,
    val occurrences: Int? = null,
)

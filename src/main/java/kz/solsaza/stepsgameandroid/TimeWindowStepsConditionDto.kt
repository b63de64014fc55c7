/*
 * Serializable condition with optional minimum steps, maximum steps and occurrences; absent fields
 * decode as null.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * JsonNames, an experimental API, lets step fields also decode from camelCase keys.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class TimeWindowStepsConditionDto(
    @SerialName("min_steps") @JsonNames("minSteps") val minSteps: Int? = null,
    @SerialName("max_steps") @JsonNames("maxSteps") val maxSteps: Int? = null,
    val occurrences: Int? = null,
)

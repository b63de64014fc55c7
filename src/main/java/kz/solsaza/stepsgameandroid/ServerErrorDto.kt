/*
 * Holds a decoded server error body and picks one message to display.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class ServerErrorDto(
    val message: String? = null,
    val errors: Map<String, List<String>>? = null,
) {
    /**
     * Takes the first listed error, falling back to message when errors is null or empty.
     */
    val displayMessage: String?
        get() = errors?.values?.flatten()?.firstOrNull() ?: message
}

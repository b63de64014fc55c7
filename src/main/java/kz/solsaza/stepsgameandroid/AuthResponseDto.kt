/*
 * Serializable token-plus-bootstrap pair; neither field has a default, so decoding needs both
 * present.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponseDto(
    val token: String,
    val bootstrap: BootstrapDto,
)

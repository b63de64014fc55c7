/*
 * Serializable record of the API and bootstrap versions, their minimum supported values, and an
 * optional server time.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class BootstrapMetaDto(
    val apiVersion: Int,
    val bootstrapVersion: Int,
    val minimumSupportedApiVersion: Int,
    val minimumSupportedBootstrapVersion: Int,
    val serverTime: String? = null,
)

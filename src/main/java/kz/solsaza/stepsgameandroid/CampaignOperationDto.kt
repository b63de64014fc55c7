/*
 * Serializable campaign operation with client id, kind string and optional category id.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class CampaignOperationDto(
    val clientOperationId: String,
    val kind: String,
    val categoryId: Int? = null,
)

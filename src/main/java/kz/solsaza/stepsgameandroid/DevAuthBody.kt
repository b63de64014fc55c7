/*
 * Serializable request body; timeZone defaults to the device zone ID, read at each construction.
 */
package kz.solsaza.stepsgameandroid

import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class DevAuthBody(
    val locale: String,
    val displayName: String? = null,
    val timeZone: String? = ZoneId.systemDefault().id
)

/*
 * Serializable email request body; timeZone defaults to the device zone ID at construction.
 */
package kz.solsaza.stepsgameandroid

import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class EmailBody(
    val email: String,
    val locale: String,
    val timeZone: String? = ZoneId.systemDefault().id
)

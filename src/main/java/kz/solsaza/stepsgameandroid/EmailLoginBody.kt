/*
 * Email login request body that can be serialized; timeZone defaults to the device's system zone
 * ID each time an instance is created.
 */
package kz.solsaza.stepsgameandroid

import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class EmailLoginBody(
    val email: String,
    val password: String,
    val locale: String,
    val timeZone: String? = ZoneId.systemDefault().id
)

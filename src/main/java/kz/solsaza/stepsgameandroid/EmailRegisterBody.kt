/*
 * Email registration request body with a password confirmation field; timeZone defaults to the
 * system zone ID when an instance is constructed.
 */
package kz.solsaza.stepsgameandroid

import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class EmailRegisterBody(
    val email: String,
    val password: String,
    val passwordConfirmation: String,
    val locale: String,
    val timeZone: String? = ZoneId.systemDefault().id
)

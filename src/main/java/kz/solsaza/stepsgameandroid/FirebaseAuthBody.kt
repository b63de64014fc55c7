/*
 * Serializable payload of an ID token, locale, and time zone defaulting to the system zone ID when
 * omitted.
 */
package kz.solsaza.stepsgameandroid

import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class FirebaseAuthBody(
	val idToken: String,
	val locale: String,
	val timeZone: String? = ZoneId.systemDefault().id,
)

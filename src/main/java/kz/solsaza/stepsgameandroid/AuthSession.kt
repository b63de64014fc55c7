/*
 * Immutable value holder with field-by-field equality; only displayName and email may be null.
 */
package kz.solsaza.stepsgameandroid

data class AuthSession(
    val userId: String,
    val displayName: String?,
    val email: String?,
    val token: String,
    val provider: String,
)

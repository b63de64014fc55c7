/*
 * Serializable pair of platform and FCM token, holding just two of PushTokenBody's fields.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenRevokeBody(
    val platform: String,
    val fcmToken: String
)

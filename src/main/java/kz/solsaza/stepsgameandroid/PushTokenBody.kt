/*
 * Serializable record of a device's FCM token plus platform, locale and notification-permission
 * details.
 */
package kz.solsaza.stepsgameandroid

import java.time.ZoneId
import kotlinx.serialization.Serializable

/**
 * timeZone defaults to the system zone ID, read whenever an instance is built without one.
 */
@Serializable
data class PushTokenBody(
    val platform: String,
    val environment: String,
    val bundleId: String,
    val fcmToken: String,
    val notificationPermissionState: String,
    val locale: String,
    val timeZone: String? = ZoneId.systemDefault().id
)

/*
 * Request body for a settings update, serialized with kotlinx; every field except locale may be
 * left null.
 */
package kz.solsaza.stepsgameandroid

import java.time.ZoneId
import kotlinx.serialization.Serializable

/**
 * timeZone is not null by default: it takes the device's system zone ID when the object is built.
 */
@Serializable
data class SettingsBody(
    val displayName: String? = null,
    val dailyStepGoal: Int? = null,
    val selectedPlayerTitleId: Int? = null,
    val clearsSelectedPlayerTitle: Boolean? = null,
    val isPublicProfile: Boolean? = null,
    val updatesPublicProfile: Boolean? = null,
    val locale: String,
    val timeZone: String? = ZoneId.systemDefault().id
)

/*
 * Sends this device's Firebase messaging token to the backend or withdraws it, using the stored
 * session and settings when the caller passes none. Registering needs notifications enabled, a
 * session and a non-blank token, and any missing piece ends the call silently. Revoking only needs
 * a session and a token.
 */
package kz.solsaza.stepsgameandroid

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

class AndroidPushTokenRegistrar(
    context: Context,
    private val backend: BackendApiClient = BackendApiClient({
        /**
         * The base URL is supplied as a lambda, and a null or blank saved override falls back to
         * DEFAULT_API_BASE_URL.
         */
        AndroidSettingsStore(context).loadSettings().apiBaseUrlOverride?.takeIf { it.isNotBlank() }
            ?: DEFAULT_API_BASE_URL
    }),
    private val messaging: FirebaseMessaging = FirebaseMessaging.getInstance()
) {
    private val settingsStore = AndroidSettingsStore(context.applicationContext)
    private val sessionStore = AndroidSessionStore(context.applicationContext)

    suspend fun registerCurrentTokenIfAllowed(
        session: AuthSession? = null,
        settings: UserSettings? = null
    ) {
        val currentSettings = settings ?: settingsStore.loadSettings()
        if (!currentSettings.notificationsEnabled) return

        val currentSession = session ?: sessionStore.loadSession() ?: return
        // Awaits the Firebase token task, and a blank token returns before any backend call.
        val token = messaging.token.await().takeIf { it.isNotBlank() } ?: return
        backend.registerPushToken(currentSession, currentSettings, token)
    }

    suspend fun registerProvidedTokenIfAllowed(fcmToken: String) {
        if (fcmToken.isBlank()) return
        val settings = settingsStore.loadSettings()
        if (!settings.notificationsEnabled) return
        val session = sessionStore.loadSession() ?: return
        backend.registerPushToken(session, settings, fcmToken)
    }

    suspend fun revokeCurrentTokenIfPossible(
        session: AuthSession? = null,
        language: AppLanguage? = null
    ) {
        val currentSession = session ?: sessionStore.loadSession() ?: return
        // Revoking skips the notificationsEnabled check, so the token is withdrawn even after
        // notifications are turned off.
        val currentLanguage = language ?: settingsStore.loadSettings().language
        val token = messaging.token.await().takeIf { it.isNotBlank() } ?: return
        backend.revokePushToken(currentSession, token, currentLanguage)
    }
}

/*
 * Keeps the signed-in session in encrypted shared preferences, with one key per AuthSession field.
 * A session exists only when a token is stored, and loading fills a missing user id or provider
 * with "backend".
 */
package kz.solsaza.stepsgameandroid

import android.content.Context
import androidx.core.content.edit

class AndroidSessionStore(context: Context) {
    private val prefs = encryptedPrefs(context, PREFS_NAME)

    fun loadSession(): AuthSession? {
        // Without a stored token this returns null, whatever other fields remain stored.
        val token = prefs.getString(KEY_TOKEN, null) ?: return null
        return AuthSession(
            userId = prefs.getString(KEY_USER_ID, "backend") ?: "backend",
            displayName = prefs.getString(KEY_DISPLAY_NAME, null),
            email = prefs.getString(KEY_EMAIL, null),
            token = token,
            provider = prefs.getString(KEY_PROVIDER, "backend") ?: "backend"
        )
    }

    fun saveSession(session: AuthSession) {
        prefs.edit {
            putString(KEY_USER_ID, session.userId)
            putString(KEY_DISPLAY_NAME, session.displayName)
            putString(KEY_EMAIL, session.email)
            putString(KEY_TOKEN, session.token)
            putString(KEY_PROVIDER, session.provider)
        }
    }

    fun clearSession() {
        // Clears every key in this preferences file, so the next loadSession returns null.
        prefs.edit { clear() }
    }

    private companion object {
        const val PREFS_NAME = "vibewalk_session"
        const val KEY_USER_ID = "user_id"
        const val KEY_DISPLAY_NAME = "display_name"
        const val KEY_EMAIL = "email"
        const val KEY_TOKEN = "token"
        const val KEY_PROVIDER = "provider"
    }
}

/*
 * Persists UserSettings in encrypted shared preferences, one key per field, and rebuilds them on
 * load with fixed defaults for any key never written. The defaults are Russian, the light theme, a
 * 10,000-step goal, notifications off, a public profile and onboarding not completed. The API base
 * URL override is stored only when it is non-blank, and it is trimmed and filtered when read.
 */
package kz.solsaza.stepsgameandroid

import android.content.Context
import androidx.core.content.edit

class AndroidSettingsStore(context: Context) {
    private val prefs = encryptedPrefs(context, PREFS_NAME)

    fun loadSettings(): UserSettings {
        // An unknown or missing language code maps to Ru through AppLanguage.fromCode, and theme
        // codes go through ThemePreference.fromCode.
        return UserSettings(
            language = AppLanguage.fromCode(prefs.getString(KEY_LANGUAGE, AppLanguage.Ru.code)),
            theme = ThemePreference.fromCode(prefs.getString(KEY_THEME, ThemePreference.Light.code)),
            dailyStepGoal = prefs.getInt(KEY_DAILY_GOAL, 10_000),
            notificationsEnabled = prefs.getBoolean(KEY_NOTIFICATIONS, false),
            isPublicProfile = prefs.getBoolean(KEY_PUBLIC_PROFILE, true),
            apiBaseUrlOverride = normalizedApiBaseUrlOverride(),
            onboardingCompleted = prefs.getBoolean(KEY_ONBOARDING_COMPLETED, false)
        )
    }

    fun saveSettings(settings: UserSettings) {
        prefs.edit {
            putString(KEY_LANGUAGE, settings.language.code)
            putString(KEY_THEME, settings.theme.code)
            putInt(KEY_DAILY_GOAL, settings.dailyStepGoal)
            putBoolean(KEY_NOTIFICATIONS, settings.notificationsEnabled)
            putBoolean(KEY_PUBLIC_PROFILE, settings.isPublicProfile)
            putBoolean(KEY_ONBOARDING_COMPLETED, settings.onboardingCompleted)
            // A null or blank override deletes the key instead of storing an empty string, so
            // loadSettings then reports null.
            if (settings.apiBaseUrlOverride.isNullOrBlank()) {
                remove(KEY_API_BASE_URL)
            } else {
                putString(KEY_API_BASE_URL, settings.apiBaseUrlOverride)
            }
        }
    }

    // Saved overrides pointing at this host are ignored.
    private fun normalizedApiBaseUrlOverride(): String? {
        // Whitespace is trimmed first, so a saved value of only spaces counts as blank, and the
        // returned override is the trimmed string.
        val saved = prefs.getString(KEY_API_BASE_URL, null)?.trim()
        if (saved.isNullOrBlank()) return null
        return if (saved.contains("devhost.example:8080")) null else saved
    }

    private companion object {
        const val PREFS_NAME = "vibewalk_settings"
        const val KEY_LANGUAGE = "language"
        const val KEY_THEME = "theme"
        const val KEY_DAILY_GOAL = "daily_step_goal"
        const val KEY_NOTIFICATIONS = "notifications"
        const val KEY_PUBLIC_PROFILE = "public_profile"
        const val KEY_API_BASE_URL = "api_base_url"
        const val KEY_ONBOARDING_COMPLETED = "onboarding_completed"
    }
}

/*
 * Holds per-user app preferences, and each field has a default, so UserSettings() gives a complete
 * starting set.
 */
package kz.solsaza.stepsgameandroid

data class UserSettings(
    val language: AppLanguage = AppLanguage.Ru,
    val theme: ThemePreference = ThemePreference.Light,
    val dailyStepGoal: Int = 10_000,
    val notificationsEnabled: Boolean = false,
    val isPublicProfile: Boolean = true,
    val apiBaseUrlOverride: String? = null,
    val onboardingCompleted: Boolean = false
)

package kz.solsaza.stepsgameandroid

import android.Manifest
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.healthconnect.HealthConnectHost

/**
 * Walks the onboarding pages through the UI: language, walking, the pedometer permission and
 * notifications. It then reloads the settings from a fresh store to confirm that the language, the
 * notifications flag and the completed onboarding were saved.
 */
class OnboardingTest : AppTest() {
    @Test
    fun languageWalkHealthAndNotificationStepsCompleteOnboarding() {
        click("English")
        assertEquals(AppLanguage.En, state.settings.language)
        click("Next")
        compose.onNodeWithText("Walk").assertExists()
        click("Next")
        click("Connect pedometer")
        // The stub host answers the pending Health Connect request, and the permission state then
        // becomes Connected.
        assertTrue(HealthConnectHost.answerPermissionRequest(compose.activity, HealthConnectRepository.permissions))
        waitUntil { state.healthPermissionState == HealthPermissionState.Connected }
        click("Next")
        click("Allow notifications")
        assertTrue(HealthConnectHost.answerPermissionRequest(compose.activity, setOf(Manifest.permission.POST_NOTIFICATIONS)))
        compose.waitForIdle()
        click("Start")
        // A new store instance reads the settings back, proving they were written and not just
        // held in memory.
        val saved = AndroidSettingsStore(compose.activity).loadSettings()
        assertEquals(AppLanguage.En, saved.language)
        assertTrue(saved.notificationsEnabled && saved.onboardingCompleted)
        compose.onNodeWithText("Sign in with email").assertExists()
    }
}

/*
 * Runs a signed-in dev session through the settings controls reached from Profile and checks each
 * one both in AndroidSettingsStore and in what it changes. Dark theme is saved. The notifications
 * toggle registers the device token with the backend, then revokes it. Russian reloads the
 * campaign text and caches that bootstrap under AppLanguage.Ru. An API URL override makes the next
 * refresh end Offline.
 */
package kz.solsaza.stepsgameandroid

import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    @Test
    fun themeNotificationsLanguageAndApiUrlAreApplied() {
        signInDev()
        compose.onNodeWithText("Profile").performClick()
        click("Dark")
        assertEquals(ThemePreference.Dark, AndroidSettingsStore(compose.activity).loadSettings().theme)

        // The device token and the POST_NOTIFICATIONS grant are set before the first toggle, so
        // the wait below can expect exactly this one token on the backend.
        PushHost.deviceToken("device-token")
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click("Notifications")
        assertEquals(true, AndroidSettingsStore(compose.activity).loadSettings().notificationsEnabled)
        waitUntil { backend.pushTokens() == setOf("device-token") }
        click("Notifications")
        assertEquals(false, AndroidSettingsStore(compose.activity).loadSettings().notificationsEnabled)
        waitUntil { backend.pushTokens().isEmpty() }

        // This is a lambda, so each call rereads the state: the first achievement's criteria text
        // of campaign 10 is read once in English and again after the language switch.
        val criteria = { state.bootstrap.campaigns.first { it.id == "10" }.achievements.first().criteriaText }
        val english = criteria()
        click("Русский")
        waitUntil { state.syncStatus == SyncStatus.Idle && state.bootstrap.campaigns.isNotEmpty() }
        assertNotEquals(english, criteria())
        assertNotNull(BootstrapCacheStore(compose.activity).load(state.session!!.userId, AppLanguage.Ru))

        click("API URL")
        // The override points at a loopback address where the test expects no server to answer.
        // The save is then confirmed with the button, now labelled in Russian, and
        // refreshBootstrap has to settle on SyncStatus.Offline.
        compose.onNode(hasSetTextAction()).performTextReplacement("http://127.0.0.1:9/api/v1")
        compose.onNodeWithText("Сохранить").performClick()
        assertEquals("http://127.0.0.1:9/api/v1", AndroidSettingsStore(compose.activity).loadSettings().apiBaseUrlOverride)
        viewModel.refreshBootstrap()
        waitUntil { state.syncStatus == SyncStatus.Offline }
    }
}

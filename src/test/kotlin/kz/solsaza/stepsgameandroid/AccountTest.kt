package kz.solsaza.stepsgameandroid

import android.Manifest
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {
    private fun refused(session: AuthSession) =
        runCatching { runBlocking { BackendApiClient({ baseUrl }).fetchBootstrap(session, AppLanguage.En) } }.isFailure

    @Test
    fun signOutRevokesPushAndLogsOutAndDeleteAccountNeedsConfirmation() {
        signInDev()
        val first = state.session!!
        // The token is seeded before Notifications is switched on, so firebase-messaging answers
        // getToken() with it.
        PushHost.deviceToken("device-token")
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.onNodeWithText("Profile").performClick()
        click("Notifications")
        waitUntil { "device-token" in backend.pushTokens() }
        click("Sign out")
        compose.onNodeWithText("Sign in with email").assertExists()
        assertNull(AndroidSessionStore(compose.activity).loadSession())
        // Revocation on the backend can lag the local sign-out, so the first session is polled
        // until it is rejected.
        waitUntil { refused(first) }
        assertTrue(backend.pushTokens().isEmpty())

        click("Dev sign-in")
        waitUntil { state.isAuthenticated && state.syncStatus == SyncStatus.Idle }
        val second = state.session!!
        assertEquals(first.userId, second.userId)
        compose.onNodeWithText("Profile").performClick()
        click("Delete account")
        // Cancel must leave the session both signed in locally and still accepted by the backend.
        compose.onNodeWithText("Cancel").performClick()
        compose.waitForIdle()
        assertTrue(state.isAuthenticated && !refused(second))
        click("Delete account")
        compose.onNodeWithText("Delete").performClick()
        waitUntil { !state.isAuthenticated }
        assertTrue(refused(second))
        click("Dev sign-in")
        waitUntil { state.isAuthenticated }
        // A user id different from the first one shows that the deleted account was not reused.
        assertNotEquals(first.userId, state.session!!.userId)
    }
}

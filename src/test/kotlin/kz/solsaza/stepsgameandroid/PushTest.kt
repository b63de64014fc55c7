package kz.solsaza.stepsgameandroid

import android.Manifest
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Sends a new messaging token straight to the push service and waits for the backend to record it,
 * with notifications allowed and the notification settings open.
 */
class PushTest : AppTest() {
    @Test
    fun newTokenIsRegisteredWithTheBackend() {
        signInDev()
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.onNodeWithText("Profile").performClick()
        click("Notifications")
        Robolectric.buildService(VibeWalkFirebaseMessagingService::class.java).create().get().onNewToken("fcm-new-token")
        waitUntil { "fcm-new-token" in backend.pushTokens() }
    }
}

package kz.solsaza.stepsgameandroid

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RationaleTest {
    @get:Rule
    val compose = createAndroidComposeRule<HealthConnectRationaleActivity>()

    @Test
    fun rationaleScreenLinksToPrivacyAndCloses() {
        compose.onNodeWithText("Health Connect").assertExists()
        compose.onNodeWithText("Политика конфиденциальности").performClick()
        val view = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://app.example/privacy", view.action to view.dataString)
        compose.onNodeWithText("Разрешить").performClick()
        assertTrue(compose.activity.isFinishing)
    }
}

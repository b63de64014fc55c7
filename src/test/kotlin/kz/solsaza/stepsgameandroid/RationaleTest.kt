package kz.solsaza.stepsgameandroid

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
    val compose = createEmptyComposeRule()

    @Test
    fun rationaleScreenOpensFromAndroid14IntentLinksToPrivacyAndCloses() {
        // Health Connect on Android 14 and later looks the rationale up with this intent, then opens what it finds.
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = Intent("android.intent.action.VIEW_PERMISSION_USAGE")
            .addCategory("android.intent.category.HEALTH_PERMISSIONS")
            .setPackage(context.packageName)
        // single() requires exactly one activity in the app's package to answer that action and
        // category.
        val found = context.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        // An explicit component makes the launch open the activity that was resolved.
        intent.setClassName(found.packageName, found.name)
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            lateinit var activity: Activity
            scenario.onActivity { activity = it }
            assertTrue(activity is HealthConnectRationaleActivity)
            compose.onNodeWithText("Health Connect").assertExists()
            // With no language chosen, the screen shows its Russian texts.
            compose.onNodeWithText("Политика конфиденциальности").performClick()
            // Robolectric records the started intent instead of opening a browser, so it can be
            // inspected.
            val view = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "https://app.example/privacy", view.action to view.dataString)
            compose.onNodeWithText("Разрешить").performClick()
            assertTrue(activity.isFinishing)
        }
    }
}

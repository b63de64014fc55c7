/*
 * Checks the Today screen end to end against the test backend. Steps are walked through the Health
 * Connect test host and the permission request is answered. The metrics and the goal line must
 * then show, and a sync must raise the backend's lifetime steps. The daily goal editor must
 * normalise the goal, store it and patch it to the server.
 */
package kz.solsaza.stepsgameandroid

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.healthconnect.HealthConnectHost

class TodayTest : AppTest() {
    @Test
    fun healthConnectMetricsShowWithGoalProgressAndSyncReachesTheBackend() {
        signInDev()
        compose.onNodeWithText("Welcome").assertExists()
        walk(4200)
        click("Connect pedometer")
        // The activity's last permission request must include every read permission before the
        // test answers it with the full permission set.
        assertTrue(shadowOf(compose.activity).lastRequestedPermission!!.requestedPermissions.toSet().containsAll(HealthConnectRepository.readPermissions))
        HealthConnectHost.answerPermissionRequest(compose.activity, HealthConnectRepository.permissions)
        waitUntil { state.healthPermissionState == HealthPermissionState.Connected && state.bootstrap.lifetimeStats.steps == 4200 }
        assertEquals(4200, state.metrics.steps)
        compose.onNodeWithText("Goal: 4200 / 10000").assertExists()
        walk(800)
        click("Sync now")
        waitUntil { state.bootstrap.lifetimeStats.steps == 5000 }
        // Moving to STARTED and back to RESUMED replays a resume, after which the metrics are
        // expected to show the synced 5000 steps.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitUntil { state.metrics.steps == 5000 }
    }

    @Test
    fun dailyGoalEditorStoresTheNormalizedGoalAndPatchesTheBackend() {
        signInDev()
        click("Edit daily goal")
        // 12345 normalises to 12500, the next 500 step. The asserts then find it in state, in the
        // settings store and in the goal line.
        compose.onNode(hasSetTextAction()).performTextReplacement("12345")
        click("Save")
        assertEquals(12500, state.settings.dailyStepGoal)
        assertEquals(12500, AndroidSettingsStore(compose.activity).loadSettings().dailyStepGoal)
        compose.onNodeWithText("Goal: 0 / 12500").assertExists()
        waitUntil { backendBootstrap().contains("\"dailyStepGoal\":12500") }
    }

    /**
     * Reads the raw bootstrap JSON from the backend with the session's bearer token, so the goal
     * is checked on the server rather than in app state.
     */
    private fun backendBootstrap(): String {
        val connection = URL("$baseUrl/bootstrap").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer " + state.session!!.token)
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }
}

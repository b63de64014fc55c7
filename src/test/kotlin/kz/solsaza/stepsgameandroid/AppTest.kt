package kz.solsaza.stepsgameandroid

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.lifecycle.ViewModelProvider
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import stubs.backend.BackendStandIn

/**
 * Starts the app as StartApp does: the host's providers, a fresh backend stand-in, then MainActivity
 * with its screens. Tests drive the screens and read the view model's state.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    protected val backend = BackendStandIn()
    protected lateinit var baseUrl: String
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // Lifecycle keeps its view-model factory, with the last test's Application, in a static field.
            ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
            AppHost.startProviders()
            baseUrl = backend.start()
        }

        override fun after() = backend.stop()
    }).around(compose)

    val viewModel: VibeWalkViewModel get() = ViewModelProvider(compose.activity)[VibeWalkViewModel::class.java]
    val state: VibeWalkUiState get() = viewModel.uiState.value

    fun click(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** Runs the main looper while waiting, as a phone's main thread would: coroutines resume there. */
    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); condition() }

    /** English, the API URL pointed at the stand-in, and onboarding done, as a user does on first start. */
    fun finishOnboarding() {
        click("English")
        compose.runOnUiThread { viewModel.updateApiBaseUrl(baseUrl) }
        repeat(3) { click("Next") }
        click("Start")
    }

    /** Steps the phone records now, in Health Connect. */
    fun walk(steps: Long) {
        val start = Instant.now()
        val offset = ZoneOffset.systemDefault().rules.getOffset(start)
        runBlocking {
            HealthConnectClient.getOrCreate(compose.activity)
                .insertRecords(listOf(StepsRecord(start, offset, start.plusMillis(1), offset, steps, Metadata.manualEntry())))
        }
        Thread.sleep(20)
    }

    fun signInDev() {
        finishOnboarding()
        click("Dev sign-in")
        waitUntil { state.isAuthenticated && state.syncStatus == SyncStatus.Idle }
    }
}

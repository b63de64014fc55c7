package scratch

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.google.firebase.FirebaseApp
import org.robolectric.RuntimeEnvironment
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import kz.solsaza.stepsgameandroid.MainActivity
import kz.solsaza.stepsgameandroid.VibeWalkViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class UiScratchTest {
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var activity: MainActivity
    lateinit var scenario: ActivityScenario<MainActivity>

    private fun shot(name: String) {
        rule.waitForIdle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target-ui/shots").mkdirs()
        File("target-ui/shots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    private fun click(text: String) { val n = rule.onNodeWithText(text); runCatching { n.performScrollTo() }; n.performClick(); rule.waitForIdle() }
    private fun tab(text: String) { rule.onNodeWithText(text).performClick(); rule.waitForIdle() }
    private fun waitText(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun walk() {
        val baseUrl = BackendStandIn().start()
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        androidx.work.WorkManager.initialize(RuntimeEnvironment.getApplication(), androidx.work.Configuration.Builder().build())
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        ViewModelProvider(activity)[VibeWalkViewModel::class.java].updateApiBaseUrl(baseUrl)
        shot("01-language")
        click("English"); click("Next"); shot("02-walk"); click("Next"); shot("03-health"); click("Next"); shot("04-notif"); click("Start")
        shot("05-signin")
        click("Dev sign-in")
        waitText("Sync now")
        shot("06-today")
        click("Sync now"); Thread.sleep(500); rule.waitForIdle(); shot("06b-today")
        tab("Profile"); click("Delete account"); shot("21-delete"); click("Cancel"); tab("Today")
        click("Edit daily goal"); shot("07-goal"); click("Cancel")
        tab("Quests"); shot("08-quests")
        tab("Achievements"); shot("09-achievements")
        tab("Profile"); shot("10-profile")
        click("Character"); shot("11-character"); click("Choose avatar"); shot("12-avatar")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle()
        click("Choose title"); shot("13-title")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle()
        click("Equipment"); shot("14-equipment")
        click("Hats"); shot("15-hats")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle()
        click("Store"); shot("16-store"); click("Sets"); shot("17-sets")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle()
        shot("18-after-back")
        tab("Profile")
        click("Friends"); Thread.sleep(500); rule.waitForIdle(); shot("19-friends")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle()
        click("Help"); shot("20-help"); click("Close")
        click("Delete account"); shot("21-delete"); click("Cancel")
        click("Sign out"); shot("22-signedout")
    }
}

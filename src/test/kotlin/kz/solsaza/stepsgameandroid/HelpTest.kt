package kz.solsaza.stepsgameandroid

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Opens the help screen from the profile, checks its text, closes it and confirms the profile is
 * showing again.
 */
class HelpTest : AppTest() {
    @Test
    fun helpScreenOpensFromProfileAndCloses() {
        signInDev()
        compose.onNodeWithText("Profile").performClick()
        click("Help")
        compose.onNodeWithText("How to play").assertExists()
        compose.onNodeWithText("Tap Sync now to send them to the game.").assertExists()
        click("Close")
        // Closing clears the showsHelp flag, so the profile's Sign out button is visible again.
        assertEquals(false, state.showsHelp)
        compose.onNodeWithText("Sign out").assertExists()
    }
}

/*
 * Checks navigation from the bottom bar, with both system back and the view model's back, and that
 * the toast queue is emptied once a toast is shown.
 */
package kz.solsaza.stepsgameandroid

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class NavigationTest : AppTest() {
    /**
     * Runs navigateBack on the UI thread and reports whether it handled the back press.
     */
    private fun back(): Boolean {
        var handled = false
        compose.runOnUiThread { handled = viewModel.navigateBack() }
        compose.waitForIdle()
        return handled
    }

    @Test
    fun bottomBarBackAndToasts() {
        signInDev()
        compose.onNodeWithText("Profile").performClick()
        compose.waitForIdle()
        assertEquals(BottomTab.Profile, state.selectedTab)
        click("Help")
        // System back closes the help overlay but keeps the Profile tab.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertFalse(state.showsHelp)
        assertEquals(BottomTab.Profile, state.selectedTab)
        // Back from Profile returns to Today and is handled; a second back at Today returns false.
        assertTrue(back())
        assertEquals(BottomTab.Today, state.selectedTab)
        assertFalse(back())
        compose.runOnUiThread { viewModel.showFriendCodeCopiedToast() }
        compose.waitForIdle()
        assertEquals("ID copied. Send it to a friend.", ShadowToast.getTextOfLatestToast())
        // Once the toast is shown, the pending message is cleared from state.
        assertNull(state.toastMessage)
        compose.onNodeWithText("Sync now").assertExists()
    }
}

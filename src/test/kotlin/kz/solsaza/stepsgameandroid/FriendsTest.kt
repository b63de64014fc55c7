/*
 * Goes through the friends flow via the UI against the backend stub. It copies the friend code to
 * the clipboard and adds a friend by code. It opens, refreshes and deletes that friend's profile,
 * then checks that a friend added outside the app shows up after Refresh.
 */
package kz.solsaza.stepsgameandroid

import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class FriendsTest : AppTest() {
    @Test
    fun friendsAreAddedByCodeShownRefreshedAndDeleted() {
        signInDev()
        compose.onNodeWithText("Profile").performClick()
        click("Friends")
        // The friend code only arrives after the friends list has loaded.
        waitUntil { !state.isLoadingFriends && state.bootstrap.profile.friendCode != null }
        click("Copy code")
        assertEquals("ID copied. Send it to a friend.", ShadowToast.getTextOfLatestToast())
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals(state.bootstrap.profile.friendCode, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // The code is typed in lowercase with surrounding spaces and still finds the friend.
        compose.onNode(hasSetTextAction()).performTextReplacement(" friend01 ")
        click("Add friend")
        waitUntil { state.friends.map { it.displayName } == listOf("Trail Friend") }
        // Adding a friend also updates the friend count on the profile.
        assertEquals(1, state.bootstrap.profile.friendCount)
        click("Trail Friend")
        waitUntil { state.friendProfile != null }
        compose.onNodeWithText("Points: 10").assertExists()
        click("Refresh")
        waitUntil { !state.isLoadingFriends }
        assertEquals("Trail Friend", state.friendProfile?.user?.displayName)
        click("Delete friend")
        waitUntil { state.friendProfile == null && state.friends.isEmpty() }

        // Adds the friend straight through a separate API client, so only the Refresh below can
        // bring it into the app's state.
        val client = BackendApiClient({ baseUrl })
        runBlocking { client.addFriend(state.session!!, AppLanguage.En, "FRIEND01") }
        click("Refresh")
        waitUntil { state.friends.size == 1 }
    }
}

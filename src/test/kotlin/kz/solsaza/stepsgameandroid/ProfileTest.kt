/*
 * Edits the character's name, avatar and title and toggles the public profile through the UI. It
 * waits for each save to reach the bootstrap, then refreshes from the backend and checks that all
 * four values were kept.
 */
package kz.solsaza.stepsgameandroid

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test

class ProfileTest : AppTest() {
    @Test
    fun characterNameAvatarTitleAndPublicProfileReachTheBackend() {
        signInDev()
        compose.onNodeWithText("Profile").performClick()
        click("Character")
        click("Change name")
        compose.onNode(hasSetTextAction()).performTextReplacement("Trail  Walker 7")
        click("Save name")
        // The name entered as "Trail  Walker 7" comes back as "Trail Walker": the double space is
        // collapsed and the trailing "7" dropped.
        waitUntil { !state.isSavingSettings && state.bootstrap.profile.displayName == "Trail Walker" }
        viewModel.navigateBack()
        click("Choose avatar")
        compose.onNodeWithText("Basic").assertExists()
        click("Hiker")
        waitUntil { !state.isSavingSettings && state.bootstrap.profile.avatarId == 3 }
        viewModel.navigateBack()
        click("Choose title")
        click("Early Bird")
        waitUntil { !state.isSavingSettings && state.bootstrap.profile.title == "Early Bird" }
        viewModel.navigateBack()
        viewModel.navigateBack()
        click("Public profile")
        // The settings flag flips at once, while the profile value only follows after the backend
        // answers.
        assertEquals(false, state.settings.isPublicProfile)
        waitUntil { !state.bootstrap.profile.isPublicProfile }

        // The refetch proves all four changes were kept by the backend, not only in local state.
        viewModel.refreshBootstrap()
        waitUntil { state.syncStatus == SyncStatus.Idle }
        with(state.bootstrap.profile) {
            assertEquals(listOf("Trail Walker", "avatar_basic_02", "Early Bird", false), listOf(displayName, avatarAssetKey, title, isPublicProfile))
        }
    }
}

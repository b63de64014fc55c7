/*
 * Walks 20,000 steps into Health Connect, connects the pedometer and checks quest and achievement
 * progress in the active campaign. It then switches the active campaign inside a group and unlocks
 * another campaign with coins. A final bootstrap refresh confirms the campaign choice was kept.
 */
package kz.solsaza.stepsgameandroid

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.healthconnect.HealthConnectHost

class QuestsTest : AppTest() {
    /**
     * Clicks a bottom tab, then waits for the UI to settle.
     */
    private fun tab(text: String) = compose.onNodeWithText(text).performClick().also { compose.waitForIdle() }

    @Test
    fun questsShowRowsSwitchTheActiveCampaignAndUnlockWithCurrency() {
        signInDev()
        // Past Morning Stroll's 6,000 steps today and Across Town's 20,000 in the active City Streets.
        walk(20_000)
        click("Connect pedometer")
        HealthConnectHost.answerPermissionRequest(compose.activity, HealthConnectRepository.permissions)
        // Granting the permission starts a sync; 35 points are reached only after the completed
        // items are counted.
        waitUntil { state.bootstrap.lifetimeStats.achievementPoints == 35 }
        tab("Quests")
        listOf("Morning Stroll", "Busy Week", "Cities").forEach { compose.onNodeWithText(it).assertExists() }
        val streets = state.bootstrap.activeCampaign!!
        assertTrue(streets.dailyQuests.single { it.title == "Morning Stroll" }.isCompleted)
        assertEquals(20_000 to false, streets.weeklyQuests.single().let { it.currentValue to it.isCompleted })
        assertTrue(streets.achievements.single { it.title == "Across Town" }.isCompleted)
        // A ratio of 0.2 at 20,000 steps puts City Legend's target at 100,000.
        assertEquals(20_000 to 0.2f, streets.achievements.single { it.title == "City Legend" }.let { it.currentValue to it.progressRatio })
        tab("Achievements")
        compose.onNodeWithText("35").assertExists()
        compose.onNodeWithText("2/3").assertExists()
        tab("Quests")
        click("Books")
        assertEquals("2", state.selectedCampaignGroupId)
        click("The Long Road")
        assertEquals("11", state.selectedCampaign?.id)
        click("Select campaign")
        waitUntil { state.bootstrap.activeCampaignId == "11" }
        compose.onNodeWithText("Active campaign").assertExists()
        tab("Quests")
        click("Books")
        click("Bonus Level")
        // The 400-coin unlock takes the balance from 1000 to 600.
        click("Unlock for 400")
        waitUntil { state.bootstrap.wallet.softCurrencyBalance == 600 }
        assertEquals(true, state.bootstrap.campaigns.first { it.id == "12" }.isUnlocked)
        // After the refresh, the chosen campaign 11 is still active; unlocking campaign 12 did not
        // change it.
        viewModel.refreshBootstrap()
        waitUntil { state.syncStatus == SyncStatus.Idle }
        assertEquals("11", state.bootstrap.activeCampaignId)
    }
}

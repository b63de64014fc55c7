package kz.solsaza.stepsgameandroid

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Assert.assertEquals
import org.junit.Test

class QuestsTest : AppTest() {
    private fun tab(text: String) = compose.onNodeWithText(text).performClick().also { compose.waitForIdle() }

    @Test
    fun questsShowRowsSwitchTheActiveCampaignAndUnlockWithCurrency() {
        signInDev()
        tab("Quests")
        listOf("Morning Stroll", "Busy Week", "Cities").forEach { compose.onNodeWithText(it).assertExists() }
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
        click("Unlock for 400")
        waitUntil { state.bootstrap.wallet.softCurrencyBalance == 600 }
        assertEquals(true, state.bootstrap.campaigns.first { it.id == "12" }.isUnlocked)
        viewModel.refreshBootstrap()
        waitUntil { state.syncStatus == SyncStatus.Idle }
        assertEquals("11", state.bootstrap.activeCampaignId)
    }
}

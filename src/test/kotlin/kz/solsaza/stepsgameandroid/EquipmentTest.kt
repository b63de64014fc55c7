/*
 * Drives the equipment screens through the UI. The test writes 700 steps to Health Connect, equips
 * a shirt and checks that those steps were synced along with it. It then buys a 150-coin hat and
 * tries a 5000-coin set that the wallet cannot cover. Last, it opens the owned inventory by
 * collection to find the bought hat.
 */
package kz.solsaza.stepsgameandroid

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stubs.healthconnect.HealthConnectHost

class EquipmentTest : AppTest() {
    @Test
    fun equipSyncsFirstAndTheStoreSellsBySlotAndCollection() {
        signInDev()
        HealthConnectHost.grant(compose.activity, HealthConnectRepository.permissions)
        val start = Instant.now()
        val offset = ZoneOffset.systemDefault().rules.getOffset(start)
        runBlocking { HealthConnectClient.getOrCreate(compose.activity).insertRecords(listOf(StepsRecord(start, offset, start.plusMillis(1), offset, 700, Metadata.manualEntry()))) }
        Thread.sleep(20)
        compose.onNodeWithText("Profile").performClick()
        click("Equipment")
        click("Shirts")
        click("Equip")
        // The wait ends only once equipping has finished and the shirt slot holds the Tee.
        waitUntil { state.syncStatus == SyncStatus.Idle && state.bootstrap.equipment.equippedItem("shirt")?.item?.name == "Tee" }
        // The steps were uploaded as part of equipping, so lifetime steps already show 700.
        assertEquals(700, state.bootstrap.lifetimeStats.steps)
        compose.onNodeWithText("Unequip").assertExists()

        viewModel.navigateBack()
        click("Store")
        click("Hats")
        click("Buy for 150")
        // A 150-coin hat leaving 850 means the dev account started with 1000 coins.
        waitUntil { state.syncStatus == SyncStatus.Idle && state.bootstrap.wallet.softCurrencyBalance == 850 }
        assertEquals(listOf("Tee", "Cap"), state.bootstrap.equipment.inventory.map { it.item.name })

        viewModel.navigateBack()
        click("Sets")
        click("Explorer Kit")
        click("Buy for 5000")
        // The rejected purchase shows up as a Failed sync status, with the server's message in a
        // toast.
        waitUntil { state.syncStatus == SyncStatus.Failed }
        compose.waitForIdle()
        assertEquals("Not enough coins.", ShadowToast.getTextOfLatestToast())
        // The failed buy leaves the balance untouched.
        assertEquals(850, state.bootstrap.wallet.softCurrencyBalance)

        // Leaves the store for the owned inventory, where the Cap bought above is listed under
        // Street Wear.
        viewModel.showEquipmentStore(false)
        click("Street Wear")
        compose.onNodeWithText("Cap").assertExists()
    }
}

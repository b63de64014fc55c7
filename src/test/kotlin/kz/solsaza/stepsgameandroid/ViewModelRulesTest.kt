/*
 * Checks VibeWalkViewModel.navigateBack on a Robolectric context. With every Quests and Profile
 * layer open, each call must close one layer from the innermost out, and return false once nothing
 * is left. A shorter equipment-store stack opened from a slot must unwind the same way.
 */
package kz.solsaza.stepsgameandroid

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private lateinit var viewModel: VibeWalkViewModel

    @Before
    fun start() {
        AppHost.startProviders()
        viewModel = VibeWalkViewModel(ApplicationProvider.getApplicationContext())
    }

    /**
     * Calls navigateBack once per check and asserts that it reports the step as handled. It also
     * asserts that the state after that step passes the check, with the index naming the failing
     * step.
     */
    private fun backSteps(vararg expected: (VibeWalkUiState) -> Boolean) = expected.forEachIndexed { index, check ->
        assertTrue(viewModel.navigateBack())
        assertTrue("back step $index", check(viewModel.uiState.value))
    }

    @Test
    fun navigateBackClosesInnermostLayerFirst() {
        val campaign = CampaignDto(1, title = "c").toCampaign(null)
        with(viewModel) {
            selectTab(BottomTab.Quests)
            showEarnedSection("e")
            showCampaignGroup("g")
            showCampaign(campaign)
            showProfileRoute(ProfileRoute.CharacterName)
            showHelp(true)
            showEquipmentForSlot("hat")
            showEquipmentStore(true)
            selectEquipmentStoreCollection("set")
            selectEquipmentManagementCollection("col")
            selectEquipmentSlot("hat")
            selectAchievement(CampaignItemDto(1, "category_achievement", title = "a").toAchievement())
        }
        // The store collection first falls back to EQUIPMENT_STORE_SETS_ALIAS and only then
        // clears. The name route steps to Character before closing. The tab returns to Today only
        // after every layer is closed.
        backSteps(
            { it.selectedAchievement == null && it.selectedEquipmentSlot == "hat" },
            { it.selectedEquipmentSlot == null && it.equipmentManagementCollectionAlias == "col" },
            { it.equipmentManagementCollectionAlias == null && it.equipmentStoreCollectionAlias == "set" },
            { it.equipmentStoreCollectionAlias == EQUIPMENT_STORE_SETS_ALIAS },
            { it.equipmentStoreCollectionAlias == null && it.showsEquipmentStore },
            { !it.showsEquipmentStore && it.showsEquipment },
            { !it.showsEquipment && it.showsHelp },
            { !it.showsHelp && it.profileRoute == ProfileRoute.CharacterName },
            { it.profileRoute == ProfileRoute.Character },
            { it.profileRoute == null && it.selectedCampaign == campaign },
            { it.selectedCampaign == null && it.selectedCampaignGroupId == "g" },
            { it.selectedCampaignGroupId == null && it.selectedEarnedSectionId == "e" },
            { it.selectedEarnedSectionId == null && it.selectedTab == BottomTab.Quests },
            { it.selectedTab == BottomTab.Today },
        )
        // With the Today tab and no layer open, back is not handled.
        assertFalse(viewModel.navigateBack())
        viewModel.showEquipmentForSlot("pet")
        viewModel.showEquipmentStore(true)
        viewModel.selectEquipmentStoreSlot("boots")
        // When opened from a slot, the store's slot closes first, then the store, then the
        // management slot, then equipment.
        backSteps(
            { it.equipmentStoreSlot == null && it.showsEquipmentStore },
            { !it.showsEquipmentStore && it.equipmentManagementSlot == "pet" },
            { it.equipmentManagementSlot == null && it.showsEquipment },
            { !it.showsEquipment },
        )
        assertFalse(viewModel.navigateBack())
    }
}

package kz.solsaza.stepsgameandroid

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class VibeWalkViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(VibeWalkUiState())

    /**
     * Switching groups drops the selected campaign so it cannot outlive its group.
     */
    fun showCampaignGroup(groupId: String?) {
        _uiState.update { it.copy(selectedCampaignId = null, selectedCampaignGroup = groupId) }
    }

    fun showEarnedSection(sectionId: String?) {
        _uiState.update { it.copy(selectedEarnedSection = sectionId) }
    }

    // Opening or closing the equipment screen resets the store and every slot/collection selection.
    fun showEquipment(show: Boolean) {
        _uiState.update {
            it.copy(
                equipmentModalOpen = show,
                equipmentStoreOpen = false,
                selectedEquipmentSlot = null,
                equipmentManageSlot = null,
                equipmentManageCollection = null,
                equipmentStoreSlot = null,
                equipmentStoreCollection = null,
            )
        }
    }

    /**
     * Opens the modal straight into managing this slot, clearing every other selection.
     */
    fun showEquipmentForSlot(slot: String) {
        _uiState.update {
            it.copy(
                equipmentModalOpen = true,
                equipmentStoreOpen = false,
                selectedEquipmentSlot = null,
                equipmentManageSlot = slot,
                equipmentManageCollection = null,
                equipmentStoreSlot = null,
                equipmentStoreCollection = null,
            )
        }
    }

    /**
     * Leaves the modal flag and the managed slot as they are. Only the store view and the other
     * selections are reset.
     */
    fun showEquipmentStore(show: Boolean) {
        _uiState.update {
            it.copy(
                equipmentStoreOpen = show,
                selectedEquipmentSlot = null,
                equipmentManageCollection = null,
                equipmentStoreSlot = null,
                equipmentStoreCollection = null,
            )
        }
    }

    fun selectEquipmentSlot(slot: String?) {
        _uiState.update { it.copy(selectedEquipmentSlot = slot) }
    }

    /**
     * A managed slot and a managed collection are never both set. Choosing one clears the other.
     */
    fun selectEquipmentManagementSlot(slot: String?) {
        _uiState.update { it.copy(equipmentManageSlot = slot, equipmentManageCollection = null) }
    }

    fun selectEquipmentManagementCollection(alias: String?) {
        _uiState.update { it.copy(equipmentManageSlot = null, equipmentManageCollection = alias) }
    }

    /**
     * The store follows the same rule: a slot or a collection, never both.
     */
    fun selectEquipmentStoreSlot(slot: String?) {
        _uiState.update { it.copy(equipmentStoreSlot = slot, equipmentStoreCollection = null) }
    }

    fun selectEquipmentStoreCollection(alias: String?) {
        _uiState.update { it.copy(equipmentStoreSlot = null, equipmentStoreCollection = alias) }
    }

    /**
     * Reads the current state only, so later state updates do not change an earlier result.
     */
    fun equippedEquipmentItem(slot: String): UserEquipmentItem? =
        equippedItem(_uiState.value.bootstrap.equipment, slot)

    /**
     * Equipped items sort first, then the most recently obtained, then by title ascending. A slot
     * with no owned items gives an empty list.
     */
    fun ownedEquipmentItems(slot: String): List<UserEquipmentItem> {
        val equipment = _uiState.value.bootstrap.equipment
        return equipment.inventory
            .filter { it.item.slot == slot }
            .sortedWith(
                compareByDescending<UserEquipmentItem> { it in equipment.equipped }
                    .thenByDescending { it.obtainedAtMs }
                    .thenBy { it.item.title }
            )
    }

    fun isEquippingEquipmentSlot(slot: String): Boolean =
        slot in _uiState.value.equippingEquipmentSlots
}

package kz.solsaza.stepsgameandroid

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VibeWalkViewModel(application: Application) : AndroidViewModel(application) {
    private val backend = BackendApiClient()
    private val activitySyncStore = AndroidActivitySyncStateStore(application)
    private val healthConnect = HealthConnectRepository()
    private val _uiState = MutableStateFlow(VibeWalkUiState(isLoading = true))

    /**
     * Without a session this returns at once and leaves syncStatus and the toast unchanged.
     */
    private fun syncMetrics(metrics: TodayMetrics, showSuccessToast: Boolean) {
        val session = _uiState.value.session
            ?: return

        // Taken before launch so the coroutine keeps the application context rather than the view
        // model.
        val appContext = getApplication<Application>().applicationContext

        viewModelScope.launch {
            _uiState.update {
                it.copy(syncStatus = SyncStatus.Syncing)
            }

            runCatching {
                // Read once so that the daily totals and the activity segments are queried from
                // the same start time.
                val trackingStartedAt = activityTrackingStartedAtMillis(session)

                backend.sync(
                    session = session,
                    metrics = metrics,
                    language = _uiState.value.settings.language,
                    dailyActivity = healthConnect.dailyActivitySince(
                        context = appContext,
                        metrics = metrics,
                        trackingStartedAt = trackingStartedAt,
                        previousSyncAt = activitySyncStore.loadLastSuccessfulHealthSyncAt(session.userId),
                    ),
                    activitySegments = healthConnect.recentActivitySegments(
                        context = appContext,
                        trackingStartedAt = trackingStartedAt,
                    ),
                )
            }.onSuccess { snapshot ->
                activitySyncStore.saveLastSuccessfulHealthSyncAt(
                    userId = session.userId,
                )
                saveBootstrapCache(session, snapshot)
                _uiState.update {
                    it.copy(
                        snapshot = snapshot,
                        syncStatus = SyncStatus.Idle,
                        toastMessage = if (showSuccessToast) l("Синхронизировано", "Synced") else it.toastMessage,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    // On failure the last successful sync time is not advanced, so the next sync
                    // asks Health Connect for data from the same earlier point again. Any error
                    // from the Health Connect reads or the backend call lands here, and its
                    // message replaces any pending toast.
                    it.copy(
                        syncStatus = SyncStatus.Failed,
                        toastMessage = error.localizedMessage ?: l("Синхронизация не удалась", "Sync failed"),
                    )
                }
            }
        }
    }

    /**
     * Switching tabs drops every nested screen and selection, so the new tab opens at its root.
     */
    fun selectTab(tab: BottomTab) {
        _uiState.update {
            it.copy(
                selectedTab = tab,
                selectedAchievement = null,
                showsHelp = false,
                profileRoute = null,
                showsEquipment = false,
                showsEquipmentStore = false,
                equipmentStoreCollectionAlias = null,
                equipmentStoreSlot = null,
                equipmentManagementSlot = null,
                equipmentManagementCollectionAlias = null,
                selectedEquipmentSlot = null,
                selectedCampaign = null,
                selectedCampaignGroupId = null,
                selectedEarnedSectionId = null,
            )
        }
    }

    /**
     * Closes only the innermost open layer per call, in the order of these branches. It returns
     * false only when nothing is open and Today is already selected, so the caller can let the
     * system handle back.
     */
    fun navigateBack(): Boolean {
        val state = _uiState.value
        return when {
            state.selectedAchievement != null -> {
                _uiState.update { it.copy(selectedAchievement = null) }
                true
            }
            state.selectedEquipmentSlot != null -> {
                _uiState.update { it.copy(selectedEquipmentSlot = null) }
                true
            }
            state.equipmentManagementCollectionAlias != null -> {
                _uiState.update { it.copy(equipmentManagementCollectionAlias = null) }
                true
            }
            state.equipmentStoreCollectionAlias != null -> {
                // From a collection go back to the set list; from the set list close the store view.
                _uiState.update {
                    it.copy(
                        equipmentStoreCollectionAlias = if (state.equipmentStoreCollectionAlias == "__equipment_store_sets__") {
                            null
                        } else {
                            "__equipment_store_sets__"
                        },
                    )
                }
                true
            }
            state.equipmentStoreSlot != null -> {
                _uiState.update { it.copy(equipmentStoreSlot = null) }
                true
            }
            state.showsEquipmentStore -> {
                _uiState.update { it.copy(showsEquipmentStore = false) }
                true
            }
            state.equipmentManagementSlot != null -> {
                _uiState.update { it.copy(equipmentManagementSlot = null) }
                true
            }
            state.showsEquipment -> {
                _uiState.update { it.copy(showsEquipment = false) }
                true
            }
            state.showsHelp -> {
                _uiState.update { it.copy(showsHelp = false) }
                true
            }
            state.friendProfile != null -> {
                _uiState.update { it.copy(friendProfile = null) }
                true
            }
            state.profileRoute != null -> {
                _uiState.update {
                    it.copy(
                        profileRoute = when (state.profileRoute) {
                            // Character sub-screens step back to the Character screen. Any other
                            // route closes the profile.
                            ProfileRoute.CharacterName,
                            ProfileRoute.CharacterTitle,
                            ProfileRoute.CharacterAvatar,
                            ProfileRoute.CharacterFriends,
                            -> ProfileRoute.Character
                            else -> null
                        },
                    )
                }
                true
            }
            state.selectedCampaign != null -> {
                _uiState.update { it.copy(selectedCampaign = null) }
                true
            }
            // Checked after selectedCampaign, so backing out of a campaign opened from a group
            // returns to that group first.
            state.selectedCampaignGroupId != null -> {
                _uiState.update { it.copy(selectedCampaignGroupId = null) }
                true
            }
            state.selectedEarnedSectionId != null -> {
                _uiState.update { it.copy(selectedEarnedSectionId = null) }
                true
            }
            state.selectedTab != BottomTab.Today -> {
                _uiState.update { it.copy(selectedTab = BottomTab.Today) }
                true
            }
            else -> false
        }
    }

    /**
     * Passing null closes the campaign and the group selection together.
     */
    fun showCampaign(campaign: Campaign?) {
        _uiState.update { it.copy(selectedCampaign = campaign, selectedCampaignGroupId = null) }
    }
}

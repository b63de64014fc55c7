package kz.solsaza.stepsgameandroid

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class VibeWalkViewModel(application: Application) : AndroidViewModel(application) {
    private val backend = BackendApiClient()
    private val activitySyncStore: AndroidActivitySyncStateStore = provideActivitySyncStateStore(application)
    private val healthConnect = HealthConnectRepository()
    private val _uiState = MutableStateFlow(VibeWalkUiState())

    // Syncs the latest health activity first, then equips the item in the given slot.
    fun equipEquipment(slot: String, userEquipmentItemId: Int?) {
        // With no session, only a message is shown and no work is launched.
        val session = _uiState.value.session ?: run {
            _uiState.update { it.copy(message = l("Войдите в аккаунт, чтобы менять экипировку.", "Sign in to change equipment.")) }
            return
        }
        // Drops repeat taps for a slot already being equipped. The next check also refuses other
        // slots meanwhile, because the launch sets Syncing.
        if (slot in _uiState.value.equippingEquipmentSlots) return
        if (_uiState.value.syncStatus == SyncStatus.Syncing || _uiState.value.syncStatus == SyncStatus.Loading) {
            _uiState.update { it.copy(message = l("Дождитесь окончания текущей синхронизации, чтобы менять экипировку.", "Wait for the current sync to finish before changing equipment.")) }
            return
        }
        val appContext = getApplication<Application>().applicationContext
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    equippingEquipmentSlots = it.equippingEquipmentSlots + slot,
                    syncStatus = SyncStatus.Syncing,
                )
            }
            runCatching {
                // Read once so the daily and recent activity queries use the same start time.
                val trackingStartedAt = activityTrackingStartedAtMillis(session)
                backend.sync(
                    session,
                    _uiState.value.metrics,
                    _uiState.value.settings.language,
                    dailyActivity = healthConnect.dailyActivitySince(
                        context = appContext,
                        latestMetrics = _uiState.value.metrics,
                        trackingStartedAtMillis = trackingStartedAt,
                        lastSuccessfulSyncAt = activitySyncStore.loadLastSuccessfulHealthSyncAt(
                            session.userId,
                        ),
                    ),
                    recentActivity = healthConnect.recentActivitySegments(
                        context = appContext,
                        trackingStartedAtMillis = trackingStartedAt,
                    ),
                )
                // The sync time is saved only after backend.sync returns, so a failed sync leaves
                // the old mark and the next sync reads the same window again. If the equip call
                // then fails, the sync still counts as done.
                activitySyncStore.saveLastSuccessfulHealthSyncAt(session.userId)
                backend.equipEquipmentSlot(session, slot, userEquipmentItemId, _uiState.value.settings.language)
            }.onSuccess { snapshot ->
                saveBootstrapCache(session, snapshot)
                _uiState.update {
                    it.copy(
                        bootstrap = snapshot,
                        equippingEquipmentSlots = it.equippingEquipmentSlots - slot,
                        syncStatus = SyncStatus.Idle,
                        message = l("Экипировка обновлена.", "Equipment updated."),
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    // The slot is cleared on failure as well as success, so the same slot can be
                    // tried again.
                    it.copy(
                        equippingEquipmentSlots = it.equippingEquipmentSlots - slot,
                        syncStatus = SyncStatus.Failed,
                        message = error.localizedMessage ?: l("Не удалось обновить экипировку", "Could not update equipment"),
                    )
                }
            }
        }
    }

}

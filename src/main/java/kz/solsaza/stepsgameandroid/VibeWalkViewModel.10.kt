package kz.solsaza.stepsgameandroid

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * All screen state lives in one StateFlow and changes only through update, so each copy starts
 * from the latest value.
 */
class VibeWalkViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(VibeWalkUiState())
    val uiState: StateFlow<VibeWalkUiState> = _uiState.asStateFlow()

    private val backend = BackendApiClient()
    private val activitySyncStore = AndroidActivitySyncStateStore(application)
    private val healthConnect = HealthConnectRepository()

    fun unlockCampaign(campaign: Campaign) {
        // Without a session the tap is ignored silently.
        val session = _uiState.value.session ?: return

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    syncStatus = SyncStatus.Syncing,
                )
            }
            runCatching {
                backend.unlockCampaignWithCurrency(session, campaign.id, _uiState.value.settings.language)
            }.onSuccess { snapshot ->
                saveBootstrapCache(session, snapshot)
                // The detail view is closed after unlocking; the snapshot replaces the whole
                // bootstrap, including the currency balance.
                _uiState.update {
                    it.copy(
                        bootstrap = snapshot,
                        syncStatus = SyncStatus.Idle,
                        selectedCampaign = null,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        syncStatus = SyncStatus.Failed,
                        message = error.localizedMessage,
                    )
                }
            }
        }
    }

    fun selectCampaign(campaign: Campaign) {
        // Without a session nothing happens and no message is shown.
        val session = _uiState.value.session ?: return
        // A locked campaign is rejected locally, with no network call and no change to syncStatus.
        if (!campaign.isUnlocked) {
            _uiState.update {
                it.copy(
                    message = l("Сначала откройте кампанию", "Unlock the campaign first"),
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    syncStatus = SyncStatus.Syncing,
                )
            }
            // The campaign switch is sent in a full sync together with the latest Health Connect activity.
            runCatching {
                val appContext = getApplication<Application>().applicationContext
                val trackingStartedAt = activityTrackingStartedAtMillis(session)
                // The Health Connect reads run inside runCatching, so a read error fails the whole
                // switch. The daily window starts from the last successful sync time, which
                // advances only after the server accepts a sync, so a failed attempt resends the
                // same window.
                backend.sync(
                    session = session,
                    metrics = _uiState.value.metrics,
                    language = _uiState.value.settings.language,
                    campaignSwitchOperations = listOf(createCampaignSwitchOperation(campaign.id)),
                    dailyActivity = healthConnect.dailyActivitySince(
                        context = appContext,
                        metrics = _uiState.value.metrics,
                        trackingStartedAt = trackingStartedAt,
                        lastSuccessfulSyncAt = activitySyncStore.loadLastSuccessfulHealthSyncAt(session.userId),
                    ),
                    activitySegments = healthConnect.recentActivitySegments(
                        context = appContext,
                        trackingStartedAt = trackingStartedAt,
                    ),
                )
            }.onSuccess { snapshot ->
                activitySyncStore.saveLastSuccessfulHealthSyncAt(session.userId)
                saveBootstrapCache(session, snapshot)
                // Looked up in the new snapshot so the selection shows server state; becomes null
                // if the campaign is no longer listed.
                val selectedCampaign = snapshot.campaigns.firstOrNull { it.id == campaign.id }
                _uiState.update {
                    it.copy(
                        bootstrap = snapshot,
                        syncStatus = SyncStatus.Idle,
                        message = l("Кампания выбрана", "Campaign selected"),
                        selectedCampaign = selectedCampaign,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        syncStatus = SyncStatus.Failed,
                        message = error.localizedMessage ?: l("Не удалось выбрать кампанию", "Could not select campaign"),
                    )
                }
                // Any failure, including a Health Connect read error, triggers a fresh
                // availability check so the UI reflects the current Health Connect state.
                refreshHealthConnectAvailability(
                    getApplication<Application>().applicationContext,
                    true,
                )
            }
        }
    }

    fun selectAchievement(achievement: Achievement?) {
        _uiState.update { it.copy(selectedAchievement = achievement) }
    }

    fun showHelp(show: Boolean) {
        _uiState.update { it.copy(showHelp = show) }
    }

    fun showDailyGoalEditor(show: Boolean) {
        _uiState.update { it.copy(showDailyGoalEditor = show) }
    }

    fun showApiBaseUrlEditor(show: Boolean) {
        _uiState.update { it.copy(showApiBaseUrlEditor = show) }
    }

    fun showDeleteConfirmation(show: Boolean) {
        _uiState.update { it.copy(showDeleteAccountConfirmation = show) }
    }

}

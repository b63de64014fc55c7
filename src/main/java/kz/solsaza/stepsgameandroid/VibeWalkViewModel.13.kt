package kz.solsaza.stepsgameandroid

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VibeWalkViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsStore = AndroidSettingsStore(application)
    private val activitySyncStore = AndroidActivitySyncStateStore(application, settingsStore)
    private val cacheStore = BootstrapCacheStore(application)
    private val backend = BackendApiClient(settingsStore = settingsStore)
    private val pushTokenRegistrar = AndroidPushTokenRegistrar(application, settingsStore, backend)
    private val _uiState = MutableStateFlow(
        VibeWalkUiState(
            settings = settingsStore.loadSettings(),
        )
    )

    private fun refreshServerContentForLanguage(language: AppLanguage) {
        // Without a session there is no user to load or refresh content for, so nothing happens.
        val session = _uiState.value.session ?: return
        // Settings are read before launching, so the request uses the values in effect at call
        // time.
        val settings = _uiState.value.settings
        viewModelScope.launch {
            // Show the cached snapshot for the language (or an empty one) while the server refreshes
            val cached = cacheStore.load(session.userId, language)
            // Shows the cached snapshot for this language, or an empty one, while the request
            // runs.
            _uiState.update { it.copy(snapshot = cached ?: BootstrapSnapshot(), syncStatus = SyncStatus.Loading) }
            runCatching {
                backend.updateSettings(session, settings, mapOf("locale" to language.code))
            }.onSuccess { snapshot ->
                saveBootstrapCache(session, language, snapshot)
                _uiState.update {
                    it.copy(
                        snapshot = snapshot,
                        syncStatus = SyncStatus.Idle,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        syncStatus = SyncStatus.Failed,
                        syncError = error.localizedMessage
                            ?: l("Не удалось обновить язык контента", "Could not update content language"),
                    )
                }
            }
        }
    }

    private fun saveBootstrapCache(session: AuthSession, snapshot: BootstrapSnapshot) {
        saveBootstrapCache(session, _uiState.value.settings.language, snapshot)
    }

    private fun saveBootstrapCache(session: AuthSession, language: AppLanguage, snapshot: BootstrapSnapshot) {
        cacheStore.save(session.userId, language, snapshot)
    }

    private fun currentActivityTrackingStartedAtMillis(): Long? {
        // Without a session, the store's default restored start is returned and no per-user value
        // is touched.
        val session = _uiState.value.session ?: return activitySyncStore.defaultRestoredTrackingStartMillis()
        return activityTrackingStartedAtMillis(session)
    }

    private fun activityTrackingStartedAtMillis(session: AuthSession): Long {
        return activitySyncStore.ensureActivityTrackingStartedAt(
            session.userId,
            activitySyncStore.defaultRestoredTrackingStartMillis(),
        )
    }

    private fun updateSettingsLocal(settings: UserSettings) {
        settingsStore.saveSettings(settings)
        _uiState.update { it.copy(settings = settings) }
    }

    private fun registerPushTokenIfAllowed(session: AuthSession, settings: UserSettings) {
        // Skips launching a coroutine when notifications are off.
        if (!settings.notificationsEnabled) return
        viewModelScope.launch {
            // Registration failures are swallowed and never reach the UI state.
            runCatching {
                pushTokenRegistrar.registerCurrentTokenIfAllowed(session, settings)
            }
        }
    }

    private fun l(ru: String, en: String): String {
        // Any language other than Ru gets the English text.
        return if (_uiState.value.settings.language == AppLanguage.Ru) ru else en
    }

    private fun equipmentRarityRank(rarity: String): Int {
        // Unrecognized rarity strings fall back to rank 1.
        return when (rarity) {
            "legendary" -> 3
            "epic" -> 4
            "rare" -> 2
            else -> 1
        }
    }
}

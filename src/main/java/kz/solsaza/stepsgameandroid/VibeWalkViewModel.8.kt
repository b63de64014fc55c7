package kz.solsaza.stepsgameandroid

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VibeWalkViewModel(application: Application) : AndroidViewModel(application) {
    private val backend = BackendApiClient()
    private val healthConnect = HealthConnectRepository()
    private val activitySyncStore = AndroidActivitySyncStateStore(application.applicationContext)
    private val _uiState = MutableStateFlow(VibeWalkUiState())

    fun purchaseEquipmentItem(itemId: Int) {
        // The session is captured once and used for the whole sync-and-buy, even if the state's
        // session changes meanwhile.
        val currentSession = _uiState.value.session
        if (currentSession == null) {
            _uiState.update { it.copy(errorMessage = l("\u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0432 \u0430\u043a\u043a\u0430\u0443\u043d\u0442, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u043a\u0443\u043f\u0430\u0442\u044c \u0432\u0435\u0449\u0438.", "Sign in to buy equipment.")) }
            return
        }
        // Purchase is refused while a sync or load is running. Syncing is only set inside the
        // coroutine, so this check covers purchases started after that point.
        if (_uiState.value.syncStatus == SyncStatus.Syncing || _uiState.value.syncStatus == SyncStatus.Loading) {
            _uiState.update { it.copy(errorMessage = l("\u0414\u043e\u0436\u0434\u0438\u0442\u0435\u0441\u044c \u043e\u043a\u043e\u043d\u0447\u0430\u043d\u0438\u044f \u0442\u0435\u043a\u0443\u0449\u0435\u0439 \u0441\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u0438, \u0447\u0442\u043e\u0431\u044b \u043a\u0443\u043f\u0438\u0442\u044c \u0432\u0435\u0449\u044c.", "Wait for the current sync to finish before buying equipment.")) }
            return
        }
        val appContext = getApplication<Application>().applicationContext
        viewModelScope.launch {
            _uiState.update { it.copy(syncStatus = SyncStatus.Syncing) }
            runCatching {
                // Push the latest activity to the backend first, then make the purchase.
                val startedAtMillis = activityTrackingStartedAtMillis(currentSession)
                backend.sync(
                    session = currentSession,
                    metrics = _uiState.value.metrics,
                    language = _uiState.value.settings.language,
                    daily = healthConnect.dailyActivitySince(
                        context = appContext,
                        metrics = _uiState.value.metrics,
                        startedAtMillis = startedAtMillis,
                        stateStartedAtMillis = activitySyncStore.loadLastSuccessfulHealthSyncAt(currentSession.userId),
                    ),
                    activityPeriods = healthConnect.recentActivitySegments(
                        context = appContext,
                        startedAtMillis = startedAtMillis,
                    ),
                )
                // Saved only after backend.sync returns without throwing. If sync fails, the
                // stored mark stays put and the next sync reads from the same starting point. A
                // later purchase failure does not undo it.
                activitySyncStore.saveLastSuccessfulHealthSyncAt(currentSession.userId)
                // Only this purchase result becomes the snapshot. Whatever sync returned is
                // discarded.
                backend.purchaseEquipmentItemWithCurrency(
                    session = currentSession,
                    itemId = itemId,
                    language = _uiState.value.settings.language,
                )
            }.onSuccess { snapshot ->
                saveBootstrapCache(currentSession, snapshot)
                // The success notice goes through errorMessage too, so the UI shows it like an
                // error text.
                _uiState.update {
                    it.copy(
                        bootstrap = snapshot,
                        syncStatus = SyncStatus.Idle,
                        errorMessage = l("\u0412\u0435\u0449\u044c \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0430 \u0432 \u0438\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044c.", "Item added to inventory."),
                    )
                }
            }.onFailure { exception ->
                _uiState.update {
                    // Failed status also lifts the Syncing guard, so the user can retry the
                    // purchase.
                    it.copy(
                        syncStatus = SyncStatus.Failed,
                        errorMessage = exception.localizedMessage ?: l("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043a\u0443\u043f\u0438\u0442\u044c \u0432\u0435\u0449\u044c", "Could not buy equipment"),
                    )
                }
            }
        }
    }

    fun showProfileRoute(route: ProfileRoute) {
        // Changing route always drops the selected friend and search result. Only the two friends
        // routes refetch the list.
        _uiState.update { it.copy(profileRoute = route, selectedFriend = null, friendSearchResult = null) }
        if (route == ProfileRoute.Friends || route == ProfileRoute.CharacterFriends) loadFriends()
    }

    fun loadFriends() {
        // Without a session this returns silently, with no error message.
        val session = _uiState.value.session ?: return
        val language = _uiState.value.settings.language
        viewModelScope.launch {
            _uiState.update { it.copy(profileBusy = true) }
            runCatching { backend.fetchFriends(session, language) }
                .onSuccess { response ->
                    _uiState.update {
                        it.copy(
                            bootstrap = it.bootstrap.copy(profile = it.bootstrap.profile.copy(friendCode = response.friendCode, friendCount = response.friendCount ?: response.friends.size)),
                            friends = response.friends,
                            profileBusy = false,
                        )
                    }
                }
                .onFailure { exception ->
                    _uiState.update {
                        it.copy(
                            profileBusy = false,
                            errorMessage = exception.localizedMessage ?: l("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0434\u0440\u0443\u0437\u0435\u0439", "Could not load friends"),
                        )
                    }
                }
        }
    }

}

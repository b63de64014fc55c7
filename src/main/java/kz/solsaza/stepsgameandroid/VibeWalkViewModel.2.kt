package kz.solsaza.stepsgameandroid

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VibeWalkViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionStore = AndroidSessionStore(application)
    private val settingsStore = AndroidSettingsStore(application)
    private val activitySyncStore = AndroidActivitySyncStateStore(application)
    private val cacheStore = BootstrapCacheStore(application)
    private val healthConnect = HealthConnectRepository()
    private val firebaseAuth = FirebaseAuth.getInstance()

    // A non-blank override from the settings wins over the built-in API address.
    private val backend = BackendApiClient(baseUrlProvider = {
        _uiState.value.settings.apiBaseUrlOverride.takeUnless { it.isNullOrBlank() } ?: "https://api.pacer-app.example/api/v1"
    })
    private val pushTokenRegistrar = AndroidPushTokenRegistrar(application, backend)

    /**
     * The backend's URL lambda reads this field only when called. So the client must not ask for
     * its base URL during construction, because this field is set after it.
     */
    private val _uiState = MutableStateFlow(VibeWalkUiState())
    val uiState: StateFlow<VibeWalkUiState> = _uiState.asStateFlow()

    init {
        val settings = settingsStore.loadSettings()
        val session = sessionStore.loadSession()
        if (session != null) {
            activitySyncStore.ensureActivityTrackingStartedAt(
                userId = session.userId,
                startedAtMillis = activitySyncStore.defaultRestoredTrackingStartMillis(),
            )
        }
        // The cache is keyed by user and language. With no session nothing is loaded, and the
        // default bootstrap stays.
        val cached = session?.let { cacheStore.load(it.userId, settings.language) }
        // Status starts as Loading when a session exists, because refreshBootstrap runs right
        // after this update.
        _uiState.update {
            it.copy(
                settings = settings,
                session = session,
                bootstrap = cached ?: it.bootstrap,
                today = healthConnect.localDailySnapshot(settings.dailyStepGoal),
                syncStatus = if (session == null) SyncStatus.Idle else SyncStatus.Loading,
            )
        }
        if (session != null) {
            refreshBootstrap()
            registerPushTokenIfAllowed(session, settings)
        }
    }

    fun refreshHealthConnectAvailability(
        context: Context,
        syncIfConnected: Boolean = false,
        showSuccessToastOnSync: Boolean = false,
    ) {
        // Only the application context enters the coroutine, so a finished Activity is not held
        // while the query runs.
        val appContext = context.applicationContext
        viewModelScope.launch {
            // Any failure, including the permission query, shows the state as needing permission
            // and raises a toast.
            runCatching {
                val permissionState = healthConnect.permissionState(appContext)
                val goal = _uiState.value.settings.dailyStepGoal
                val localToday = healthConnect.dailySnapshot(
                    context = appContext,
                    dailyStepGoal = goal,
                    fromTimeMillis = currentActivityTrackingStartedAtMillis(),
                )
                permissionState to localToday
            }.onSuccess { (permissionState, localToday) ->
                _uiState.update {
                    it.copy(
                        healthState = permissionState,
                        today = localToday,
                    )
                }
                // A sync needs both the caller's request and a Connected state. It reuses the
                // snapshot just read.
                if (syncIfConnected && permissionState == HealthPermissionState.Connected) {
                    syncMetrics(localToday, showSuccessToast = showSuccessToastOnSync)
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        healthState = HealthPermissionState.AvailableNeedsPermission,
                        toastMessage = error.localizedMessage ?: l("Health Connect недоступен", "Health Connect unavailable"),
                    )
                }
            }
        }
    }

    fun completeOnboarding() {
        updateSettingsLocal(_uiState.value.settings.copy(onboardingCompleted = true))
    }

    fun advanceOnboarding() {
        // Notifications is the last step. Past it, onboarding completes and the step is left
        // unchanged.
        val next = when (_uiState.value.onboardingStep) {
            OnboardingStep.Language -> OnboardingStep.Walk
            OnboardingStep.Walk -> OnboardingStep.Health
            OnboardingStep.Health -> OnboardingStep.Notifications
            OnboardingStep.Notifications -> null
        }
        if (next == null) {
            completeOnboarding()
        } else {
            _uiState.update { it.copy(onboardingStep = next) }
        }
    }

    fun selectLanguage(language: AppLanguage) {
        updateSettingsLocal(_uiState.value.settings.copy(language = language))
        refreshServerContentForLanguage(language)
    }

    fun selectTheme(theme: ThemePreference) {
        updateSettingsLocal(_uiState.value.settings.copy(theme = theme))
        patchSettingsIfAuthenticated(mapOf("theme" to theme.code))
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        val nextSettings = _uiState.value.settings.copy(notificationsEnabled = enabled)
        // The session is read once, before the settings change. The push call then uses that
        // session with the new settings.
        val session = _uiState.value.session
        updateSettingsLocal(nextSettings)
        if (session != null) {
            viewModelScope.launch {
                runCatching {
                    if (enabled) {
                        pushTokenRegistrar.requestAndRegister(session, nextSettings)
                    } else {
                        backend.unregisterPushToken(session, nextSettings)
                    }
                }.onFailure { error ->
                    _uiState.update { it.copy(toastMessage = error.localizedMessage) }
                }
            }
        }
    }

    fun updateDailyGoal(goal: Int) {
        // The same normalized goal is stored locally and sent to the server, so both agree.
        val normalized = Validation.normalizeDailyGoal(goal)
        updateSettingsLocal(_uiState.value.settings.copy(dailyStepGoal = normalized))
        _uiState.update {
            it.copy(
                toastMessage = l("Цель обновлена", "Goal updated"),
                showGoalEditor = false,
            )
        }
        patchSettingsIfAuthenticated(mapOf("dailyStepGoal" to normalized))
    }

    fun updateApiBaseUrl(value: String) {
        // Builds without this flag ignore the call.
        if (!BuildConfig.ALLOWS_API_BASE_URL_SETTINGS) return
        // Input that is blank after trimming is stored as null. The URL provider then falls back
        // to the built-in address.
        updateSettingsLocal(_uiState.value.settings.copy(apiBaseUrlOverride = value.trim().takeIf(String::isNotEmpty)))
        _uiState.update {
            it.copy(
                toastMessage = l("API URL обновлен", "API URL updated"),
                showApiUrlEditor = false,
            )
        }
    }

    fun updateAuthEmail(email: String) {
        // Editing a field clears the last auth error.
        _uiState.update { it.copy(authEmail = email, authError = null) }
    }

    fun updateAuthPassword(password: String) {
        _uiState.update { it.copy(authPassword = password, authError = null) }
    }

    fun signInDev() {
        if (!BuildConfig.ALLOWS_DEV_AUTH) return
        runAuth {
            backend.devLogin(_uiState.value.settings.language)
        }
    }

}
